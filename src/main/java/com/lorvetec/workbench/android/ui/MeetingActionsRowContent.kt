/*
 * Builds the three buttons for a meeting recording: create the session, upload a segment, and
 * complete the recording. Each button runs its work in a coroutine launched in the caller's scope.
 * The caller owns the MutableState holders, and the actions share them. Create fills
 * meetingStartedAt and meetingId. Upload may fill the segment file, path, duration and start time.
 * Complete reads meetingId, duration and segments. Each action writes its outcome to message and
 * calls onChanged only on success. Complete refuses to run while meetingId is blank, so create
 * must come first.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lorvetec.workbench.android.session.AppSession
import java.io.File
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Meeting recording actions: create the session, upload a segment, complete the recording. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.MeetingActionsRowContent(
    scope: CoroutineScope,
    meetingStartedAt: MutableState<String>,
    session: AppSession,
    appointmentDate: MutableState<String>,
    onChanged: () -> Unit,
    meetingId: MutableState<String>,
    message: MutableState<String>,
    meetingSegmentFile: MutableState<File?>,
    meetingSegmentPath: MutableState<String>,
    meetingDuration: MutableState<String>,
    meetingSegments: MutableState<String>,
) {
    Button(
        onClick = CreateMeetingAction(
            scope,
            meetingStartedAt,
            session,
            appointmentDate,
            onChanged,
            meetingId,
            message,
        ),
        modifier = Modifier.testTag("recordingUpload.meeting.create.button"),
    ) {
        Text("创建会话")
    }
    OutlinedButton(
        onClick = UploadSegmentAction(
            scope,
            meetingSegmentFile,
            meetingSegmentPath,
            meetingId,
            session,
            appointmentDate,
            meetingStartedAt,
            meetingDuration,
            onChanged,
            message,
        ),
        modifier = Modifier.testTag("recordingUpload.meeting.uploadSegment.button"),
    ) {
        Text("上传分片")
    }
    OutlinedButton(
        onClick = CompleteMeetingAction(
            scope,
            meetingId,
            session,
            meetingDuration,
            meetingSegments,
            onChanged,
            message,
        ),
        modifier = Modifier.testTag("recordingUpload.meeting.complete.button"),
    ) {
        Text("完成录音")
    }
}

/**
 * Returns the create click handler; the returned lambda runs on each click, not during
 * composition.
 */
@Composable
private fun CreateMeetingAction(
    scope: CoroutineScope,
    meetingStartedAt: MutableState<String>,
    session: AppSession,
    appointmentDate: MutableState<String>,
    onChanged: () -> Unit,
    meetingId: MutableState<String>,
    message: MutableState<String>,
): () -> Unit = {
    scope.launch {
        // The start time is stamped as an ISO-8601 UTC instant before the request, so the same
        // value is sent and kept for later uploads; it stays set even when creation fails.
        meetingStartedAt.value = Instant.now().toString()
        // Any throwable from the API call lands in onFailure, and meetingId keeps its previous
        // value.
        runCatching {
            session.api.createMeetingTaskRecording(appointmentDate.value, meetingStartedAt.value)
        }.onSuccess { recording ->
            meetingId.value = recording.id
            message.value = "面诊录音会话已创建"
            // Called after meetingId is stored, so the caller sees the new id when it reacts.
            onChanged()
        }.onFailure { throwable ->
            message.value = "面诊录音会话创建失败：${throwable.message ?: "请稍后重试"}"
        }
    }
}

/**
 * Returns the upload click handler; it prepares a segment if none is held, then hands the upload
 * and its status callbacks to uploadTaskSegment.
 */
@Composable
private fun UploadSegmentAction(
    scope: CoroutineScope,
    meetingSegmentFile: MutableState<File?>,
    meetingSegmentPath: MutableState<String>,
    meetingId: MutableState<String>,
    session: AppSession,
    appointmentDate: MutableState<String>,
    meetingStartedAt: MutableState<String>,
    meetingDuration: MutableState<String>,
    onChanged: () -> Unit,
    message: MutableState<String>,
): () -> Unit = {
    scope.launch {
        // With no file chosen, the click loads one through loadDoctorMeetingDemo. That overwrites
        // the start time from create along with the file, path and duration. Later clicks reuse
        // the stored file.
        if (meetingSegmentFile.value == null) {
            val loaded = loadDoctorMeetingDemo(session, appointmentDate.value)
            meetingStartedAt.value = loaded.startedAt
            meetingSegmentFile.value = loaded.segment.file
            meetingSegmentPath.value = loaded.segment.file.absolutePath
            meetingDuration.value = loaded.segment.durationSec.toString()
        }
        // Duration falls back to 90 seconds when its text is not an integer, so "" or "1.5" sends
        // 90. The upload is attempted even if meetingId is still blank.
        uploadTaskSegment(
            api = session.api,
            meetingId = meetingId.value,
            appointmentDate = appointmentDate.value,
            meetingStartedAt = meetingStartedAt.value,
            file = meetingSegmentFile.value,
            durationSec = meetingDuration.value.toIntOrNull() ?: 90,
            beforeUpload = { message.value = "上传分片中：分片1" },
            onUploaded = {
                message.value = "面诊音分片已上传，等待云端合并"
                onChanged()
            },
            onFailure = { throwable ->
                message.value = "面诊音分片上传失败：${throwable.message ?: "请稍后重试"}"
            },
        )
    }
}

/**
 * Returns the complete click handler, which closes the session named by meetingId.
 */
@Composable
private fun CompleteMeetingAction(
    scope: CoroutineScope,
    meetingId: MutableState<String>,
    session: AppSession,
    meetingDuration: MutableState<String>,
    meetingSegments: MutableState<String>,
    onChanged: () -> Unit,
    message: MutableState<String>,
): () -> Unit = {
    scope.launch {
        // isBlank also rejects a whitespace-only id, so no request is sent for it.
        if (meetingId.value.isBlank()) {
            message.value = "请先创建面诊录音会话"
            return@launch
        }
        runCatching {
            // Non-integer inputs fall back: duration "abc" sends 0 and segments "" sends 1. The
            // date is the device's local date in yyyy-MM-dd form.
            session.api.completeMeetingTaskRecording(
                meetingId.value,
                meetingDuration.value.toIntOrNull() ?: 0,
                meetingSegments.value.toIntOrNull() ?: 1,
                LocalDate.now().toString(),
            )
        }.onSuccess {
            message.value = "面诊录音已完成"
            // onChanged runs only after the server call succeeds.
            onChanged()
        }.onFailure { throwable ->
            message.value = "面诊录音完成失败：${throwable.message ?: "请稍后重试"}"
        }
    }
}
