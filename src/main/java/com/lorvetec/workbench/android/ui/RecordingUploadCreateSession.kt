/*
 * Invoking this creates a meeting recording session on the server, with the request launched in
 * the given coroutine scope. A blank start time is replaced by today's date. On success it stores
 * the returned id and the start time it used into the shared states, then calls onChanged. A
 * failure only sets the status message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.session.AppSession
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecordingUploadCreateSession(
    private val scope: CoroutineScope,
    private val meetingStartedAt: MutableState<String>,
    private val session: AppSession,
    private val appointmentDate: MutableState<String>,
    private val onChanged: () -> Unit,
    private val meetingId: MutableState<String>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
            scope.launch {
                val startedAt = meetingStartedAt.value.ifBlank { LocalDate.now().toString() }
                runCatching {
                    session.api.createMeetingTaskRecordingSession(
                        clientSessionId = "android-${System.currentTimeMillis()}",
                        appointmentDate = appointmentDate.value,
                        startedAt = startedAt,
                    )
                }.onSuccess { created ->
                    meetingId.value = created.id
                    // The defaulted date is written back so that a later segment upload sends the
                    // same start time.
                    meetingStartedAt.value = startedAt
                    message.value = "面诊录音会话已创建：${created.id}"
                    onChanged()
                }.onFailure { error ->
                    message.value = "面诊录音会话创建失败：${error.message ?: "请稍后重试"}"
                }
            }
    }
}
