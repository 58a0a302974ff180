/*
 * Creates a phone-recording session on the server for the current patient and reports the result
 * in the dialog message. It reuses the session id held in state or creates a new one, and it calls
 * onChanged on success.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.session.AppSession
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName", "LongParameterList")
internal class PhoneSessionCreator(
    private val phoneSessionId: MutableState<String>,
    private val session: AppSession,
    private val patientId: MutableState<String>,
    private val patientName: MutableState<String>,
    private val onChanged: () -> Unit,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A blank id is replaced by "android-" followed by the current epoch milliseconds.
        val sessionId = phoneSessionId.phoneSessionIdOf()
            .ifBlank { "android-${System.currentTimeMillis()}" }
        // The id is stored before the request, so it stays in state even if creation fails.
        phoneSessionId.setPhoneSessionId(sessionId)
        runCatching {
            // startedAt sends LocalDate's ISO date text, which has no time of day.
            session.api.createPhoneRecordingSession(
                localSessionId = sessionId,
                patientId = patientId.phoneSessionIdPatientOrNull(),
                patientName = patientName.patientNameOrDefault(),
                scene = RecordingScene.Consultation,
                startedAt = LocalDate.now().toString(),
            )
        }.onSuccess {
            message.setDialogMessage("电话录音会话已创建：$sessionId")
            onChanged()
        }.onFailure { error ->
            message.setDialogMessage("电话录音会话创建失败：${error.message ?: "请稍后重试"}")
        }
    }
}
