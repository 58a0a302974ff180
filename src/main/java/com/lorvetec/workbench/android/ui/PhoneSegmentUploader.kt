/*
 * Uploads one phone-recording segment as a suspend callback. It takes the file from the
 * picked-file state, or else from the typed path. It then sends a single upload request tied to
 * the current phone session id and reports the result in the shared dialog message state. On
 * success it calls onChanged so the caller can refresh.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.PhoneRecordingUploadSegment
import com.lorvetec.workbench.android.session.AppSession
import java.io.File
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName", "LongParameterList")
internal class PhoneSegmentUploader(
    private val phoneSegmentFile: MutableState<File?>,
    private val phoneSegmentPath: MutableState<String>,
    private val session: AppSession,
    private val phoneSessionId: MutableState<String>,
    private val phoneDuration: MutableState<String>,
    private val onChanged: () -> Unit,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A picked file wins; otherwise fall back to a manually entered path.
        val segmentFile = phoneSegmentFile.phoneSegmentFileOf()
            ?: phoneSegmentPath.phoneSegmentPathOf().ifBlank { null }?.let { File(it.trim()) }
        // With no picked file and a blank path, the method stops here and makes no network call.
        if (segmentFile == null) {
            message.setDialogMessage("请先选择电话录音分片")
            return@invoke
        }
        runCatching {
            val currentSession = phoneSessionId.phoneSessionIdOf()
            // The whole file is sent as sequence 1, so its id is the session id plus "-1". A
            // non-numeric duration becomes 0 seconds; for example, "12s" sends 0.
            session.api.uploadPhoneRecordingSegment(
                PhoneRecordingUploadSegment(
                    segmentId = "$currentSession-1",
                    sequence = 1,
                    phoneSessionId = currentSession,
                    localPath = segmentFile.absolutePath,
                    durationSeconds = phoneDuration.phoneDurationOf().toIntOrNull() ?: 0,
                ),
            )
        }.onSuccess {
            message.setDialogMessage("电话录音分片已上传")
            onChanged()
        }.onFailure { error ->
            message.setDialogMessage("电话录音分片上传失败：${error.message ?: "请稍后重试"}")
        }
    }
}
