/*
 * Draws the body of a recording dialog for one task. It shows the patient and task title, a
 * circular status badge, the elapsed time, a start/stop button, error and progress notes, a link
 * to the linked recording, and summary rows. All inputs come in through the constructor. The
 * changing ones are MutableState holders owned by the caller, so writes to them elsewhere
 * recompose whatever reads them here. Many of these holders are handed on to the toggle click
 * handler together with the launcher and context.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuTaskDTO

/**
 * Plain flags and durationSeconds are fixed per instance, so the caller must build a new instance
 * to change them. The MutableState fields are shared with the caller and the click handlers.
 */
class TaskRecordingDialogContent(
    private val task: HopuTaskDTO,
    private val ownerUserId: String,
    private val onOpenRecording: (String) -> Unit,
    private val linkedRecordingId: MutableState<String?>,
    private val durationSeconds: Int,
    private val isDoctorRecordingTask: Boolean,
    private val isConsultationRecordingTask: Boolean,
    private val isLegacyDoctorDecision: Boolean,
    private val isRecording: MutableState<Boolean>,
    private val isRecovering: MutableState<Boolean>,
    private val recordingCompleted: MutableState<Boolean>,
    private val submittingAction: MutableState<String?>,
    private val isStarting: MutableState<Boolean>,
    private val anotherRecordingActive: MutableState<Boolean>,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val permissionMessage: MutableState<String?>,
    private val duration: MutableState<String?>,
    private val completionQueued: MutableState<Boolean>,
    private val owner: MutableState<String?>
) {
    /**
     * Declared as an operator invoke, so an instance is called like a composable function inside
     * the dialog's column.
     */
    @Composable
    operator fun invoke(dialogColumn: ColumnScope) {
        // Shows a fixed placeholder when the task has no patient name.
        Text(task.patientName ?: "未关联患者", color = hopuInk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(task.title, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(152.dp)
                    .background(hopuPrimary.copy(alpha = 0.10f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The inner circle is filled with the primary colour only while recording and warm
                // gray in every other state, including recovering.
                Box(
                    modifier = Modifier
                        .size(126.dp)
                        .background(if (isRecording.value) hopuPrimary else hopuWarmGray, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        HopuIcon(if (isRecording.value) IosSymbols.GraphicEq else IosSymbols.TaskAlt, contentDescription = null, modifier = Modifier.size(32.dp), tint = Color.White)
                        // The badge label is chosen in priority order: recovering, recording,
                        // completed, then pending. For example, isRecovering and isRecording both
                        // true shows the recovering label.
                        Text(
                            if (isRecovering.value) {
                                "恢复中"
                            } else if (isRecording.value) {
                                "录音中"
                            } else if (recordingCompleted.value) {
                                "已结束"
                            } else {
                                "待开始"
                            },
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            // Reads durationSeconds as captured at construction, not live state, so the clock
            // advances only as the caller supplies new values.
            Text(
                formatReliableRecordingSeconds(durationSeconds),
                color = hopuInk,
                fontSize = 38.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace
            )
            // The note appears while recovering, or once a recording is completed and no longer
            // active. The recovery text wins. Otherwise the task flags are checked in order:
            // legacy decision, doctor, consultation, then a generic message.
            if (isRecovering.value || (recordingCompleted.value && !isRecording.value)) Text(
                if (isRecovering.value) {
                    "麦克风录音已暂停，系统正在自动恢复；恢复期间不计入录音时长。"
                } else if (isLegacyDoctorDecision) {
                    "录音已结束并关联当前任务。请选择进入咨询或跳过咨询。"
                } else if (isDoctorRecordingTask) {
                    "录音已结束并关联当前任务。请点击完成医生任务。"
                } else if (isConsultationRecordingTask) {
                    "录音已结束并关联当前任务。请点击完成。"
                } else {
                    "录音已结束并关联当前任务。确认无误后点击完成任务。"
                },
                color = MaterialTheme.colorScheme.secondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The toggle is enabled only with a non-blank owner, no pending submit action, no start in
        // progress and no other active recording. Example: completed=true and recording=false
        // gives false, so a finished recording cannot be restarted. completed=true while
        // recording=true gives true, so it can still be stopped.
        val canToggleRecording = ownerUserId.isNotBlank() &&
            submittingAction.value == null &&
            !isStarting.value &&
            !anotherRecordingActive.value &&
            (!recordingCompleted.value || isRecording.value)
        // A new handler is created on each composition, carrying the current durationSeconds value
        // and the shared state holders it may update.
        Button(
            onClick = TaskRecordingToggleClick(context, permissionLauncher, durationSeconds, permissionMessage, isRecording, ownerUserId, isStarting, anotherRecordingActive, recordingCompleted, submittingAction, duration, task, isConsultationRecordingTask, isRecovering),
            modifier = Modifier.fillMaxWidth().testTag("visit-recording-toggle"),
            enabled = canToggleRecording
        ) {
            // The button label is delegated to TaskRecordingToggleLabel, which reads the
            // recording, queued and completed states.
            with(TaskRecordingToggleLabel(isRecording, completionQueued, recordingCompleted)) { invoke() }
        }
        // Any non-null permission message is shown as an error under the button until something
        // clears the state.
        permissionMessage.value?.let {
            Text(
                it,
                modifier = Modifier.testTag("visit-recording-permission-error"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (anotherRecordingActive.value) {
            Text(
                "已有其他录音正在进行，请先结束后再开始",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Shown only while completionQueued is true, telling the user that processing continues in
        // the background.
        if (completionQueued.value) {
            Text(
                "音频将在后台完成分片上传、合并与真实语音转写，成功后自动关联并推进就诊流程。",
                color = hopuPrimary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The detail button appears only for a non-null, non-blank linked id. The click object is
        // remembered by the callback and the state holder rather than the id value, so it is
        // reused across recompositions.
        linkedRecordingId.value?.takeIf(String::isNotBlank)?.let {
            OutlinedButton(
                onClick = remember(onOpenRecording, linkedRecordingId) { TaskRecordingOpenRecordingClick(onOpenRecording, linkedRecordingId) },
                modifier = Modifier.fillMaxWidth().testTag("visit-recording-open-detail")
            ) {
                HopuIcon(IosSymbols.Description, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("查看录音详情")
            }
        }
        // Displays the raw second count, unlike the formatted clock above.
        KeyValueRow("录音时长", "$durationSeconds \u79d2")
        // A null or blank owner both fall back to the unassigned placeholder.
        KeyValueRow("负责人", owner.value.orEmpty().ifBlank { "未分配" })
        // This sync note is skipped for doctor and consultation recording tasks, so only other
        // task types show it.
        if (!isDoctorRecordingTask && !isConsultationRecordingTask) {
            Text(
                "完成后将同步更新就诊任务，并在录音归档后按场景提取患者画像变更项。",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
