/*
 * Runs the recording dialog of one visit task. It starts the recording foreground service through
 * startTaskRecording, follows the task's local recording through the queue snapshot, and offers
 * submit buttons chosen by the task's kind. State lives in remembered MutableState holders that
 * the dialog, startTaskRecording, the submit helpers and the content composable all read and
 * write, so a flag set in one is seen by the others on the next recomposition. Starting needs the
 * microphone permission and then the service's answer through a ResultReceiver. Submitting needs a
 * stopped recording; submitStoppedRecording then sets submittingAction and completionQueued, which
 * keep the buttons and closing locked until onSubmit's finish callback clears them.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.audio.AgentBackendService
import com.lorvetec.workbench.android.audio.RecordingUploadStore
import com.lorvetec.workbench.android.audio.ReliableRecordingCaptureState
import com.lorvetec.workbench.android.audio.taskRecordingSnapshot
import com.lorvetec.workbench.android.session.AppSession

/**
 * The recording dialog of a visit task (TasksScreen's `recordingTask`): start and stop the
 * recording service for the task, then submit by the task's kind. [onSubmit] gets the action
 * ("complete", "consultation" or "checkout_departure") and a callback for when the submit ends.
 */
@Composable
internal fun TaskRecordingDialog(
    session: AppSession,
    task: HopuTaskDTO,
    onDismiss: () -> Unit,
    onOpenRecording: (String) -> Unit,
    onSubmit: (action: String, onFinished: () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    // This is empty when the session has no user or the user has no id; startTaskRecording then
    // returns at once, so no recording can start.
    val ownerUserId = session.user?.id.orEmpty()
    // The holders are remembered without keys, so they last as long as this dialog's composition.
    // owner and linkedRecordingId are seeded from the first task passed, and a later task value
    // does not reset them.
    val isRecording = remember { mutableStateOf(false) }
    val isRecovering = remember { mutableStateOf(false) }
    val recordingCompleted = remember { mutableStateOf(false) }
    val submittingAction = remember { mutableStateOf<String?>(null) }
    val isStarting = remember { mutableStateOf(false) }
    val anotherRecordingActive = remember { mutableStateOf(false) }
    val permissionMessage = remember { mutableStateOf<String?>(null) }
    val duration = remember { mutableStateOf<String?>(null) }
    val completionQueued = remember { mutableStateOf(false) }
    val owner = remember { mutableStateOf(task.owner) }
    val linkedRecordingId = remember { mutableStateOf(task.recordingId) }
    // The kind decides the buttons. A doctor_exam_treatment task is a doctor recording task, and
    // one whose visit flow version is legacy also gets the enter/skip pair. The consultation kind
    // uses the inline consultation submit.
    val isDoctorRecordingTask = isDoctorRecordingTask(task)
    val isConsultationRecordingTask = task.kind == "consultation"
    val isLegacyDoctorDecision = isDoctorRecordingTask && task.visitFlowVersion == "legacy"
    // The task's local recording, as the recording service keeps it in the queue.
    val queue = rememberRecordingQueue(500)
    // The task's entry in the queue, looked up by task id and recording id, with 0 seconds when
    // the task has no duration. It may be null, and every use below handles that case.
    val snapshot = queue.taskRecordingSnapshot(task.id, task.recordingId, task.recordingDurationSeconds ?: 0)
    // Keyed on the snapshot, so this reruns whenever the queue reports a different value. An
    // active snapshot before any stop sets isRecording, and a stopped snapshot while no start is
    // pending sets recordingCompleted. A non-blank remote id replaces the linked recording id; a
    // blank one keeps the old id.
    LaunchedEffect(snapshot) {
        isRecovering.value = snapshot?.captureState == ReliableRecordingCaptureState.RECOVERING
        // A stop tapped here wins over a queue that hasn't seen it yet.
        if (snapshot?.recordingActive == true && !recordingCompleted.value) isRecording.value = true
        else if (snapshot != null && !isStarting.value) recordingCompleted.value = true
        snapshot?.remoteRecordingId?.takeIf { it.isNotBlank() }?.let { linkedRecordingId.value = it }
    }
    // This is recomputed on every recomposition, outside the effect. Any active session whose
    // reference id differs from this task's id marks another recording as active.
    anotherRecordingActive.value = queue.sessions.any { it.recordingActive && it.referenceId != task.id }
    // The result arrives after the system permission prompt. Only a grant goes on to
    // startTaskRecording, with the same holders the dialog reads; a refusal only sets the message.
    // The launcher is handed to the content, which triggers it.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) permissionMessage.value = "没有录音权限，请在系统设置中开启麦克风权限后重试。"
        else startTaskRecording(
            ownerUserId,
            isRecording,
            isStarting,
            anotherRecordingActive,
            recordingCompleted,
            submittingAction,
            permissionMessage,
            duration,
            context,
            task,
            isConsultationRecordingTask,
        )
    }
    // Adapts onSubmit to the three-argument form the submit helpers expect. It ignores the first
    // two arguments and passes only the action. It always returns true, so completionQueued stays
    // true until the finish callback clears it together with submittingAction.
    val submit: (String, String, String) -> Boolean = { _, _, action ->
        onSubmit(action) { submittingAction.value = null; completionQueued.value = false }
        true
    }
    // Example: after a stop, isRecording and isStarting are false, submittingAction is null and
    // recordingCompleted is true, so canSubmit is true. One tap sets submittingAction to
    // "complete" and completionQueued to true, which makes both idle and canSubmit false until the
    // finish callback runs.
    val idle = !isRecording.value && !isStarting.value && submittingAction.value == null
    val canSubmit = idle && recordingCompleted.value && !completionQueued.value
    // Back and outside taps close the dialog only while idle, the same rule as the close icon.
    Dialog(onDismissRequest = { if (idle) onDismiss() }) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
            modifier = Modifier.testTag("visit-recording-dialog"),
        ) {
            TaskDialogFrame(
                top = {
                    TaskDialogHeader("就诊录音") {
                        TaskDialogIconButton(HopuWorkbenchIcons.Close, "关闭", enabled = idle, onClick = onDismiss)
                    }
                },
                bottom = {
                    TaskDialogActions {
                        // One weight modifier is shared, so in the legacy case the enter and skip
                        // buttons split the row evenly.
                        val full = Modifier.weight(1f)
                        // The order matters: a legacy doctor decision is also a doctor recording
                        // task, so it is tested first. A kind that matches none of the three gets
                        // the plain submit.
                        when {
                            isLegacyDoctorDecision -> {
                                // The helper's result is the button's onClick. The label
                                // composable is built from submittingAction and called with this
                                // row scope.
                                Button(
                                    TaskRecordingSubmitConsultation(
                                        submit,
                                        recordingCompleted,
                                        isRecording,
                                        completionQueued,
                                        submittingAction,
                                        owner,
                                    ),
                                    full.testTag("visit-recording-enter"),
                                    enabled = canSubmit,
                                ) {
                                    TaskRecordingConfirmButtonLabel(submittingAction)(this)
                                }
                                // Both legacy buttons share canSubmit, so a tap on either locks
                                // the other until the submit ends.
                                OutlinedButton(
                                    TaskRecordingSubmitCheckoutDeparture(
                                        submit,
                                        recordingCompleted,
                                        isRecording,
                                        completionQueued,
                                        submittingAction,
                                        owner,
                                    ),
                                    full.testTag("visit-recording-skip"),
                                    enabled = canSubmit,
                                ) {
                                    TaskRecordingSkipButtonLabel(submittingAction)(this)
                                }
                            }
                            isDoctorRecordingTask -> Button(
                                TaskRecordingSubmitDefault(
                                    submit,
                                    recordingCompleted,
                                    isRecording,
                                    completionQueued,
                                    submittingAction,
                                    owner,
                                ),
                                full.testTag("visit-recording-submit"),
                                enabled = canSubmit,
                            ) {
                                with(TaskRecordingCompleteLabel(submittingAction)) { invoke() }
                            }
                            // Unlike the other branches, which take the owner holder, the
                            // consultation submit takes the task itself.
                            isConsultationRecordingTask -> Button(
                                VisitInlineRecordingSubmitAction(
                                    submit,
                                    task,
                                    recordingCompleted,
                                    isRecording,
                                    completionQueued,
                                    submittingAction,
                                ),
                                full.testTag("visit-recording-submit"),
                                enabled = canSubmit,
                            ) {
                                // This label also reads completionQueued, unlike the other labels,
                                // which read only submittingAction.
                                VisitInlineRecordingButtonLabel(completionQueued, submittingAction)(this)
                            }
                            else -> Button(
                                TaskRecordingSubmitClick(
                                    submit,
                                    recordingCompleted,
                                    isRecording,
                                    completionQueued,
                                    submittingAction,
                                    owner,
                                ),
                                full.testTag("visit-recording-submit"),
                                enabled = canSubmit,
                            ) {
                                with(TaskRecordingSubmitLabel(submittingAction)) { invoke() }
                            }
                        }
                    }
                },
            ) {
                Column(Modifier.padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The body receives every holder and the permission launcher, so starting,
                    // stopping and messages act on the same state as the buttons. The total
                    // duration falls back to 0 without a snapshot. The returned ColumnScope lambda
                    // is called with this column.
                    TaskRecordingDialogContent(
                        task,
                        ownerUserId,
                        onOpenRecording,
                        linkedRecordingId,
                        snapshot?.totalDurationSeconds ?: 0,
                        isDoctorRecordingTask,
                        isConsultationRecordingTask,
                        isLegacyDoctorDecision,
                        isRecording,
                        isRecovering,
                        recordingCompleted,
                        submittingAction,
                        isStarting,
                        anotherRecordingActive,
                        context,
                        permissionLauncher,
                        permissionMessage,
                        duration,
                        completionQueued,
                        owner,
                    )(this)
                }
            }
        }
    }
}

/** Starts the recording service for the task; the service's answer says whether it records. */
internal fun startTaskRecording(
    ownerUserId: String,
    isRecording: MutableState<Boolean>,
    isStarting: MutableState<Boolean>,
    anotherRecordingActive: MutableState<Boolean>,
    recordingCompleted: MutableState<Boolean>,
    submittingAction: MutableState<String?>,
    permissionMessage: MutableState<String?>,
    duration: MutableState<String?>,
    context: Context,
    task: HopuTaskDTO,
    isConsultationRecordingTask: Boolean,
) {
    // Returns silently for a blank owner, a start still waiting for the service's answer, or a
    // submit in progress. The isStarting check keeps repeated taps from sending two START intents.
    if (ownerUserId.isBlank() || isStarting.value || submittingAction.value != null) return
    // Reads the stored upload sessions directly instead of the composed queue. A recording started
    // for another task since the last recomposition therefore still stops this start.
    if (RecordingUploadStore(context).read().sessions.any { it.recordingActive && it.referenceId != task.id }) {
        anotherRecordingActive.value = true
        return
    }
    // Set before the intent goes out and cleared only in the receiver or the failure branch. The
    // message from any earlier attempt is cleared here too.
    isStarting.value = true
    permissionMessage.value = null
    // The receiver posts to the main looper, so its state writes run on the main thread whichever
    // thread the service answers from.
    val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            isStarting.value = false
            // A resultCode of 1 is the only success. The recording is then live, any earlier
            // completion is reset and the shown duration is cleared, so the submit buttons stay
            // locked until the next stop.
            if (resultCode == 1) {
                isRecording.value = true
                recordingCompleted.value = false
                duration.value = null
            } else {
                // Any other code shows the service's message from the bundle, or the default text
                // when the bundle has none.
                permissionMessage.value = resultData?.getString("start_result_message") ?: "录音设备启动失败，请确认麦克风未被其他应用占用后重试"
            }
        }
    }
    // The extras carry the owner, the patient, the scene and this task's id as reference_id, the
    // same id the active-session checks compare with referenceId. The scene falls back from the
    // task's own recordingScene to one chosen by the consultation flag.
    val intent = switchboardServiceIntent(context, "com.lorvetec.recording.START")
        .putExtra("owner", ownerUserId)
        .putExtra("kind", "PHONE")
        .putExtra("patient_id", task.patientId)
        .putExtra("patient_name", task.patientName)
        .putExtra("scene", task.recordingScene ?: if (isConsultationRecordingTask) "P2 咨询面谈" else "P2 到院接诊 · 检查中")
        .putExtra("reference_id", task.id)
        .putExtra("domain", AgentBackendService.DOMAIN_VISIT_TASK)
        .putExtra("start_result", receiver)
    // Clearing isStarting on failure matters, because otherwise the guard at the top would refuse
    // every later start.
    runCatching { context.startForegroundService(intent) }.onFailure {
        isStarting.value = false
        permissionMessage.value = "录音设备启动失败，请确认麦克风未被其他应用占用后重试"
    }
}

/** The action being submitted, which the enter/skip labels compare with. */
internal fun taskRecordingDialogSubmittingAction(
    submittingAction: MutableState<String?>,
): String? = submittingAction.value

/**
 * Submits once the recording has stopped and nothing else is being submitted; the owner goes along as the one who
 * answers for it.
 */
internal fun taskRecordingDialogSubmit(
    onSubmit: (String, String, String) -> Boolean,
    recordingCompleted: MutableState<Boolean>,
    isRecording: MutableState<Boolean>,
    completionQueued: MutableState<Boolean>,
    submittingAction: MutableState<String?>,
    owner: MutableState<String?>,
    action: String = "complete",
) = submitStoppedRecording(recordingCompleted, isRecording, completionQueued, submittingAction, action) {
    // Sends the owner, an empty string and the action; the dialog's submit adapter ignores the
    // first two.
    onSubmit(owner.value.orEmpty(), "", action)
}

/**
 * The same as taskRecordingDialogSubmit with its default action "complete".
 */
internal fun taskRecordingSubmit(
    onSubmit: (String, String, String) -> Boolean,
    recordingCompleted: MutableState<Boolean>,
    isRecording: MutableState<Boolean>,
    completionQueued: MutableState<Boolean>,
    submittingAction: MutableState<String?>,
    owner: MutableState<String?>,
) = taskRecordingDialogSubmit(onSubmit, recordingCompleted, isRecording, completionQueued, submittingAction, owner)

/** A consultation recording completes the consultation with the task's own recording. */
internal fun visitInlineRecordingSubmit(
    onSubmit: (String, String, String) -> Boolean,
    task: HopuTaskDTO,
    recordingCompleted: MutableState<Boolean>,
    isRecording: MutableState<Boolean>,
    completionQueued: MutableState<Boolean>,
    submittingAction: MutableState<String?>,
) = submitStoppedRecording(recordingCompleted, isRecording, completionQueued, submittingAction, "complete") {
    // Sends the task id and its recording id (an empty string when there is none) with the fixed
    // action complete.
    onSubmit(task.id, task.recordingId.orEmpty(), "complete")
}

/**
 * Submits once: only a stopped recording with nothing else being submitted; [submit] says whether the completion is
 * queued.
 */
private inline fun submitStoppedRecording(
    recordingCompleted: MutableState<Boolean>,
    isRecording: MutableState<Boolean>,
    completionQueued: MutableState<Boolean>,
    submittingAction: MutableState<String?>,
    action: String,
    submit: () -> Boolean,
) {
    // A tap while recording, before any stop, during another submit, or after a queued completion
    // returns with nothing changed.
    if (isRecording.value || !recordingCompleted.value || submittingAction.value != null
        || completionQueued.value) return
    // Set before submit runs, so canSubmit is already false by the time onSubmit's work begins.
    submittingAction.value = action
    // completionQueued takes submit's result, and submittingAction is not reset here whatever that
    // result is.
    completionQueued.value = submit()
}
