/*
 * Fetches the phone-recording config from the API and shows its limits in the dialog message, or
 * shows an error text if the call throws.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

@Suppress("FunctionName")
internal class RecordingConfigLoader(
    private val session: AppSession,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each missing limit prints as "-", so a partly filled config still formats; for example,
        // a null segment limit shows "分片 - 秒".
        runCatching { session.api.phoneRecordingConfig() }
            .onSuccess { config ->
                message.setDialogMessage(
                    "录音配置：电话 ${config.maxDurationMinutes ?: "-"} 分钟，" +
                        "面诊 ${config.meetingMaxDurationMinutes ?: "-"} 分钟，" +
                        "分片 ${config.maxSegmentSeconds ?: "-"} 秒",
                )
            }.onFailure { error ->
                message.setDialogMessage("录音配置读取失败：${error.message ?: "请稍后重试"}")
            }
    }
}
