/*
 * Fetches panoramic candidates for a visit flow and opens or closes the chooser state from the
 * result. A track in the awaiting_selection stage loads its existing candidates; any other stage,
 * or a null track, starts a sync that yields null, and its callback reloads the flow and bumps the
 * refresh counter. The done callback gets one result per successful load or thrown failure, with
 * an error message when nothing usable came back.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuPanoramicTrackDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession
import com.lorvetec.workbench.android.session.HopuPanoramicCandidateOperation

internal suspend fun runPanoramicCandidateRequest(
    session: AppSession,
    operation: HopuPanoramicCandidateOperation,
    panoramicTrack: HopuPanoramicTrackDTO?,
    flow: HopuVisitFlowDTO,
    consultationDecision: String?,
    consultantUserId: String?,
    selected: MutableState<HopuVisitFlowDTO?>,
    refresh: MutableIntState,
    done: (PanoramicCandidateRequestResult) -> Unit,
    panoramicFlow: MutableState<HopuVisitFlowDTO?>,
    panoramicFlowPreview: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    panoramicFlowChooserOpen: MutableState<Boolean>
) {
    try {
        runCatching {
            // A track awaiting selection already has candidates; otherwise a sync is started and yields none
            if (panoramicTrack?.stage == "awaiting_selection") {
                session.loadPanoramicCandidatesFromTrack(flow.id)
            } else {
                session.initiatePanoramicSync(flow.id, consultationDecision, consultantUserId) {
                    val refreshedFlow = session.api.visitFlow(flow.id)
                    selected.value = refreshedFlow
                    refresh.intValue = refresh.intValue + 1
                }
                null
            }
        }.onSuccess { started ->
            if (started == null) {
                panoramicFlow.value = null
                panoramicFlowPreview.value = null
                panoramicFlowChooserOpen.value = false
                done(PanoramicCandidateRequestResult())
            } else if (started.candidates.isEmpty()) {
                // An empty list is reported as an error and leaves the chooser state as it was.
                done(PanoramicCandidateRequestResult(error = "当天未找到符合要求的全景片"))
            } else {
                panoramicFlow.value = flow
                panoramicFlowPreview.value = started
                panoramicFlowChooserOpen.value = true
                done(PanoramicCandidateRequestResult())
            }
        }.onFailure { error ->
            done(PanoramicCandidateRequestResult(error = error.message ?: "全景片候选拉取失败，请稍后重试"))
        }
    } finally {
        // Runs in finally so the operation token is handed back even if done or a state write
        // throws.
        session.finishCandidateOperation(operation.token)
    }
}
