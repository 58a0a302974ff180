/*
 * Turns the reliable recording queue into a per-patient view and drives the phone-recording sheet
 * from it. patientPhoneRecordingUiState narrows the queue's sessions to this user's phone sessions
 * for this patient, and the sheet recomputes that view on every recomposition. Starting sends a
 * START intent to SegmentedRecordingService with a ResultReceiver that reports failures into the
 * sheet's message state, and stopping goes through StopPhoneRecordingAction. The setters at the
 * top are the state writes those actions share.
 */
package com.lorvetec.workbench.android.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.audio.PENDING_SEGMENT_UPLOAD_STATES
import com.lorvetec.workbench.android.audio.ReliableRecordingCaptureState
import com.lorvetec.workbench.android.audio.ReliableRecordingKind
import com.lorvetec.workbench.android.audio.ReliableRecordingQueue
import com.lorvetec.workbench.android.audio.SegmentedRecordingService
import com.lorvetec.workbench.android.audio.recordedDurationSeconds

// The state helpers that the phone-recording actions (Show/ClearPhoneRecording*, StopPhoneRecordingAction,
// PhoneRecordingSceneSelector) call.
internal fun setShowPhoneRecordingSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setPhoneRecordingMessage(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setPhoneRecordingScene(state: MutableState<RecordingScene>, value: RecordingScene) { state.value = value }
internal fun isStoppingPhoneRecording(state: MutableState<Boolean>): Boolean = state.value
internal fun setIsStoppingPhoneRecording(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun recordingsExpandRequestKey(state: MutableState<Int>): Int = state.value
internal fun setRecordingsExpandRequestKey(state: MutableState<Int>, value: Int) { state.value = value }
internal val NoOpRecordingsCallback: (String?) -> Unit = {}
internal val NoOpReloadCallback: (String?) -> Unit = {}

/** This patient's phone recording as the upload queue holds it, for [userId]. */
internal fun patientPhoneRecordingUiState(
    queue: ReliableRecordingQueue,
    userId: String,
    patientId: String,
): PatientPhoneRecordingUiState {
    // A session counts as this patient's only when owner, PHONE kind and patient id all match.
    // Active sessions of other users, kinds or patients count toward anotherRecordingActive
    // instead.
    val mine = queue.sessions.filter {
        it.ownerUserId == userId && it.kind == ReliableRecordingKind.PHONE && it.patientId == patientId
    }
    // If several matching sessions are active, the one latest in the queue list wins. With none
    // active, activeSessionId and activeScene are null, elapsed is formatted from 0, and
    // isRecovering is false.
    val active = mine.lastOrNull { it.recordingActive }
    // Counts pending segments of any matching session, not only the active one. With 3 such
    // segments the summary reports 3, and with 0 it is empty.
    val pending = queue.segments.count { segment ->
        mine.any { it.id == segment.sessionId } && segment.state in PENDING_SEGMENT_UPLOAD_STATES
    }
    // activeScene is null when the stored scene matches no RecordingScene apiValue. blockedReason
    // is the first non-blank reason among the matching sessions, or null.
    return PatientPhoneRecordingUiState(
        activeSessionId = active?.id,
        activeScene = active?.let { session -> RecordingScene.entries.firstOrNull { it.apiValue == session.scene } },
        activeElapsedText = formatReliableRecordingSeconds(active?.let { queue.recordedDurationSeconds(it) } ?: 0),
        isRecovering = active?.captureState == ReliableRecordingCaptureState.RECOVERING,
        anotherRecordingActive = queue.sessions.any { it.recordingActive && it !in mine },
        pendingSegmentCount = pending,
        hasPatientSessions = mine.isNotEmpty(),
        blockedReason = mine.firstNotNullOfOrNull { it.completionBlockedReason.ifBlank { null } },
        queueSummary = if (pending > 0) "$pending 个分片等待上传" else "",
    )
}

/**
 * The phone-recording sheet of a patient's detail: pick the scene, start (START to
 * [SegmentedRecordingService], answered through its ResultReceiver), see the elapsed time, stop
 * ([StopPhoneRecordingAction], which opens the Recordings module on the pending session).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PhoneRecordingSheet(
    session: com.lorvetec.workbench.android.session.AppSession,
    patient: HopuPatientDTO,
    showSheetState: MutableState<Boolean>,
    recordingsExpandRequestKeyState: MutableState<Int>,
    onLoadRecordings: ((String?) -> Unit) -> Unit,
    onReload: (String, (String?) -> Unit) -> Unit,
    onPhoneRecordingCompleted: (String) -> Unit,
) {
    val context = LocalContext.current
    val userId = session.user?.id.orEmpty()
    // Scene choice, message and stopping flag reset when the patient changes, and Consultation is
    // the default scene.
    val sceneState = remember(patient.id) { mutableStateOf(RecordingScene.Consultation) }
    val messageState = remember(patient.id) { mutableStateOf<String?>(null) }
    val stoppingState = remember(patient.id) { mutableStateOf(false) }
    // A denial writes the settings hint. A grant does nothing more, so recording starts only on
    // the next tap of the start button.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) setPhoneRecordingMessage(messageState, "没有录音权限，请在系统设置中开启麦克风权限后重试。")
    }
    // Recomputed on every recomposition, so the elapsed text and pending count follow the queue
    // whenever it triggers a redraw.
    val recording = patientPhoneRecordingUiState(rememberRecordingQueue(500), userId, patient.id)
    val close = remember(patient.id) { ClearPhoneRecordingMessageAndHideSheet(messageState, showSheetState) }
    PatientSheetDialog("电话录音 · ${patient.name}", "phoneRecording", close) {
        Text("选择场景", color = hopuInk, style = hopuFontSubheadline, fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RecordingScene.patientRecordingChoices.forEach { scene ->
                FilterChip(
                    selected = (recording.activeScene ?: sceneState.value) == scene,
                    onClick = { PhoneRecordingSceneSelector(sceneState)(scene) },
                    enabled = recording.activeSessionId == null,
                    label = { Text(scene.apiValue, style = hopuFontFootnote) },
                    modifier = Modifier.testTag("phoneRecording.scene.${scene.name}"),
                )
            }
        }
        // An active session for this patient takes precedence. The other-recording warning appears
        // only when this patient has none.
        if (recording.activeSessionId != null) {
            Text(
                "录音中 ${recording.activeElapsedText}",
                Modifier.testTag("phoneRecording.elapsed"),
                color = hopuDanger,
                style = hopuFontHeadline,
            )
            if (recording.isRecovering) Text("录音设备恢复中…", color = hopuWarmGray, style = hopuFontFootnote)
        } else if (recording.anotherRecordingActive) {
            Text("已有其他录音正在进行，请先结束后再开始", color = hopuWarmGray, style = hopuFontFootnote)
        }
        recording.blockedReason?.let { Text(it, color = hopuDanger, style = hopuFontFootnote) }
        if (recording.queueSummary.isNotBlank()) Text(
            recording.queueSummary,
            color = hopuWarmGray,
            style = hopuFontFootnote,
        )
        messageState.value?.let {
            Text(it, Modifier.testTag("phoneRecording.message"), color = hopuSecondary, style = hopuFontFootnote)
        }
        Box(Modifier.fillMaxWidth()) {
            if (recording.activeSessionId == null) {
                HopuPrimaryActionButton(
                    "开始录音",
                    Modifier.testTag("phoneRecording.start.button"),
                    enabled = !recording.anotherRecordingActive,
                ) {
                    // Without RECORD_AUDIO the tap only requests permission. With it, the previous
                    // message is cleared first, so any new failure is the only one shown.
                    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        permission.launch(Manifest.permission.RECORD_AUDIO)
                    } else {
                        setPhoneRecordingMessage(messageState, null)
                        startPatientPhoneRecording(context, userId, patient, sceneState.value, messageState)
                    }
                }
            } else {
                // Used as the Button's onClick and rebuilt from the current recording state on
                // each recomposition. The button is disabled while stoppingState is true, so a
                // second tap cannot start another stop.
                val stop = StopPhoneRecordingAction(
                    recording,
                    this,
                    stoppingState,
                    context,
                    onLoadRecordings,
                    onReload,
                    patient,
                    onPhoneRecordingCompleted,
                    messageState,
                    recordingsExpandRequestKeyState,
                )
                Button(
                    stop,
                    Modifier.fillMaxWidth().testTag("phoneRecording.stop.button"),
                    enabled = !stoppingState.value,
                    colors = ButtonDefaults.buttonColors(containerColor = hopuDanger, contentColor = Color.White),
                ) {
                    PatientPhoneRecordingStopButtonLabel(stoppingState.value)
                }
            }
        }
    }
}

/** START for this patient; a refusal (no sign-in, another recording, no microphone) comes back as the message. */
private fun startPatientPhoneRecording(
    context: Context,
    userId: String,
    patient: HopuPatientDTO,
    scene: RecordingScene,
    message: MutableState<String?>,
) {
    // Returns early with a sign-in message when the user id is blank, so no intent is sent.
    if (userId.isBlank()) return setPhoneRecordingMessage(message, "请先登录后录音")
    // Results arrive on the main looper, so the message state is written on the UI thread.
    val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            // Result code 1 counts as success and shows nothing. Any other code shows the
            // service's start_result_message, or the generic failure text when that extra is
            // missing.
            if (resultCode != 1) setPhoneRecordingMessage(
                message,
                resultData?.getString("start_result_message") ?: "录音启动失败，请稍后重试",
            )
        }
    }
    // Any exception thrown by startForegroundService is caught and shown as the generic failure.
    // The extras carry the owner, PHONE kind, patient id and name, the scene apiValue and the
    // receiver.
    runCatching {
        context.startForegroundService(
            Intent(context, SegmentedRecordingService::class.java)
                .setAction("com.lorvetec.recording.START")
                .putExtra("owner", userId)
                .putExtra("kind", ReliableRecordingKind.PHONE.name)
                .putExtra("patient_id", patient.id)
                .putExtra("patient_name", patient.name)
                .putExtra("scene", scene.apiValue)
                .putExtra("start_result", receiver),
        )
    }.onFailure { setPhoneRecordingMessage(message, "录音启动失败，请稍后重试") }
}
