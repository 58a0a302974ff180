/*
 * Uploads one recording segment file to the meeting created earlier, running the request in the
 * given coroutine scope. All shared states are read when the call runs: a picked file takes
 * priority over a typed path. If the meeting id is blank or there is no file, it sets a prompt
 * message and sends no request. On success it sets a message and calls onChanged, while a failure
 * only sets the message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.PhoneRecordingUploadSegment
import com.lorvetec.workbench.android.session.AppSession
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecordingUploadSegmentUpload(
    private val scope: CoroutineScope,
    private val meetingSegmentFile: MutableState<File?>,
    private val meetingSegmentPath: MutableState<String>,
    private val meetingId: MutableState<String>,
    private val session: AppSession,
    private val appointmentDate: MutableState<String>,
    private val meetingStartedAt: MutableState<String>,
    private val meetingDuration: MutableState<String>,
    private val onChanged: () -> Unit,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
            scope.launch {
                // Prefer the picked file, otherwise fall back to the typed path.
                val file = meetingSegmentFile.value
                    ?: meetingSegmentPath.value
                        .takeIf { it.isNotBlank() }
                        ?.let { File(it.trim()) }
                val currentMeetingId = meetingId.value
                // The meeting id is checked first, so when both the id and the file are missing,
                // the message asks for the session rather than the file.
                if (currentMeetingId.isBlank() || file == null) {
                    message.value = if (currentMeetingId.isBlank()) "请先创建面诊录音会话" else "请先选择面诊录音分片"
                    return@launch
                }
                runCatching {
                    // Every call sends sequence 1 with client segment id "<meetingId>-1". Duration
                    // text such as "90" becomes 90 seconds, while blank text or "1.5" becomes 0. A
                    // blank start time becomes today's date.
                    session.api.uploadMeetingTaskRecordingSegment(
                        meetingTaskId = meetingId.value,
                        segment = PhoneRecordingUploadSegment(
                            clientSegmentId = "${meetingId.value}-1",
                            sequence = 1,
                            meetingId = meetingId.value,
                            path = file.absolutePath,
                            durationSeconds = meetingDuration.value.toIntOrNull() ?: 0,
                        ),
                        appointmentDate = appointmentDate.value,
                        startedAt = meetingStartedAt.value.ifBlank { LocalDate.now().toString() },
                    )
                }.onSuccess {
                    message.value = "面诊录音分片已上传"
                    onChanged()
                }.onFailure { error ->
                    message.value = "面诊录音分片上传失败：${error.message ?: "请稍后重试"}"
                }
            }
    }
}
