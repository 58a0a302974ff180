package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuAssessmentDeliveryDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts a report send and refreshes its delivery state afterwards.
private fun send(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    delivery: MutableState<HopuAssessmentDeliveryDTO?>,
    client: HopuApiClient,
    report: HopuOralAssessmentDTO,
    sendDeadline: LongArray,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    sendFeedback: MutableState<String?>,
    pollVersion: MutableIntState,
) {
    // A missing delivery counts as not sendable, and the busy check blocks a second send while one
    // is running.
    if (isBusy(busy) || deliveryOf(delivery)?.canSend != true) return
    scope.launch {
        setBusy(busy, true)
        setSending(sending, true)
        setError(error, null)
        setSendFeedback(sendFeedback, null)
        // 任何异常都必须清掉忙碌/正在发送，不停留在禁用按钮态。
        try {
            try {
                val sendResult = client.sendAssessmentReport(report.id)
                // 发送未成功时以服务端失败文案作为错误提示。
                setSendFeedback(sendFeedback, AssessmentListRules.sendFeedback(sendResult.status))
                setError(
                    error,
                    if (sendResult.status in setOf("failed", "send_unknown", "cancelled")) {
                        sendResult.errorMessage ?: "报告发送失败，请重试"
                    } else {
                        null
                    },
                )
                // 以服务端 delivery 为准：已有 send_status 时清除本地反馈。
                // 刷新失败时明示错误，不静默吞掉。
                try {
                    setDelivery(delivery, client.assessmentDelivery(report.id))
                    // A null or blank send status keeps the local feedback.
                    if (deliveryOf(delivery)?.sendStatus?.isNotBlank() == true) setSendFeedback(sendFeedback, null)
                } catch (e: Exception) {
                    // Cancellation is rethrown so the coroutine stops instead of showing an error;
                    // the outer finally still clears busy and sending.
                    if (e is CancellationException) throw e
                    setError(
                        error,
                        "发送进度暂时加载失败，请稍后查看。",
                    )
                }
                // (重新)发送后清空超时截止时间，并靠 pollVersion+1 重启一次轮询。
                sendDeadline[0] = 0L
                // Reached even when the delivery refresh failed, because that failure is caught
                // above, so polling restarts either way.
                setPollVersion(pollVersion, pollVersionOf(pollVersion) + 1)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // A failed send skips the delivery refresh and leaves the poll version unchanged.
                setError(error, messageOf(e))
            }
        } finally {
            setBusy(busy, false)
            setSending(sending, false)
        }
    }
}
