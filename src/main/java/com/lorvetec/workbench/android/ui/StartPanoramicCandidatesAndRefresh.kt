/*
 * Asks the session for earlier panoramic candidates of a visit flow, dated before the given date.
 * On success it clears the selected flow, preview and chooser, then bumps the refresh counter. On
 * failure it stores an error message. Either way, the finally block clears the batch-loading flag
 * and ends the candidate operation by its token.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession
import com.lorvetec.workbench.android.session.HopuPanoramicCandidateOperation

internal suspend fun startPanoramicCandidatesAndRefresh(
    session: AppSession,
    operation: HopuPanoramicCandidateOperation,
    dto: HopuVisitFlowDTO,
    beforeDate: String,
    panoramicFlow: MutableState<HopuVisitFlowDTO?>,
    panoramicFlowPreview: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    panoramicFlowChooserOpen: MutableState<Boolean>,
    refresh: MutableIntState,
    flowActionError: MutableState<String?>,
    panoramicNextBatchLoading: MutableState<Boolean>
) {
    try {
        runCatching { session.startPanoramicCandidates(dto.id, beforeDate) }
            .onSuccess {
                panoramicFlow.value = null
                panoramicFlowPreview.value = null
                panoramicFlowChooserOpen.value = false
                // Observers of the counter reload on any change, for example 3 becomes 4.
                refresh.intValue += 1
            }
            .onFailure {
                // runCatching also catches cancellation, so it is rethrown here to keep coroutine
                // cancellation propagating instead of showing it as an error; the finally block
                // still runs.
                if (it is CancellationException) throw it
                // A fixed fallback text is used when the exception has no message.
                flowActionError.value = it.message ?: "更早影像拉取失败"
            }
    } finally {
        panoramicNextBatchLoading.value = false
        session.finishCandidateOperation(operation.token)
    }
}
