/*
 * Starts a full-mouth sync for a node only when a panoramic candidate is ready, and keeps the
 * syncing flag set until PanoramicSyncResultHandlerForNode gets the result. Otherwise it only
 * stores the node as awaiting a panoramic sync.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowNodeDTO

internal class PanoramicSyncAction(
    private val panoramicCandidateReady: Boolean,
    private val onSyncFullMouth: (String?, String?, (PanoramicCandidateRequestResult) -> Unit) -> Unit,
    private val node: HopuVisitFlowNodeDTO,
    private val syncingPanoramic: MutableState<Boolean>,
    private val detailError: MutableState<String?>,
    private val pendingPanoramicSyncNode: MutableState<HopuVisitFlowNodeDTO?>,
) : () -> Unit {
    override fun invoke() {
        if (panoramicCandidateReady) {
            syncingPanoramic.value = true
            detailError.value = null
            // Both leading arguments are passed as null.
            onSyncFullMouth(null, null, PanoramicSyncResultHandlerForNode(syncingPanoramic, detailError))
        } else {
            pendingPanoramicSyncNode.value = node
        }
    }
}
