/*
 * Polls the delivery record for report.id, publishing each result into shared Compose states and,
 * when the wechat progress changes, refetching the full report for onUpdated.
 */
package com.lorvetec.workbench.android.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuAssessmentDeliveryDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Polls the delivery state every 3 seconds until it is terminal or the deadline passes. */
internal suspend fun pollAssessmentDelivery(
    deadline: LongArray,
    api: HopuApiClient,
    report: HopuOralAssessmentDTO,
    onUpdated: (HopuOralAssessmentDTO) -> Unit,
    delivery: MutableState<HopuAssessmentDeliveryDTO?>,
    lastQrUrl: androidx.compose.runtime.MutableState<String>,
    sendFeedback: androidx.compose.runtime.MutableState<String?>,
    syncedProgress: androidx.compose.runtime.MutableState<String>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    if (delivery.value?.terminal == true) return
    var pollFailed = false
    // deadline[0] is compared with elapsedRealtime milliseconds and reread each pass, so raising
    // it extends a running poll.
    while (SystemClock.elapsedRealtime() < deadline[0]) {
        try {
            val next = api.assessmentDelivery(report.id)
            delivery.value = next
            // error is cleared on success only after a failed poll in this loop, so an error
            // already shown on entry stays.
            if (pollFailed) { error.value = null; pollFailed = false }
            if (next.advisorQrUrl.isNotBlank()) lastQrUrl.value = next.advisorQrUrl
            if (next.sendStatus.isNotBlank()) sendFeedback.value = null
            // Refetch the report only when wechat is added and the progress differs from the last synced one.
            if (next.wechatAdded && syncedProgress.value != next.progress) {
                val full = api.oralAssessment(report.id)
                syncedProgress.value = AssessmentListRules.progress(full)
                onUpdated(full)
            }
            if (next.terminal) return
        } catch (e: Exception) {
            // Cancellation is rethrown so cancelling the coroutine ends polling instead of being
            // reported as an error.
            if (e is CancellationException) throw e
            error.value = archiveMessage(e)
            pollFailed = true
        }
        // The delay is outside the try, so failed attempts also wait 3 seconds before retrying.
        delay(3_000)
    }
}
