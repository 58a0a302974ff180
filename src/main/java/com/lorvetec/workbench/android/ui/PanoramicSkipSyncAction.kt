/*
 * A no-argument callback that clears the pending panoramic node and marks syncing as busy. It then
 * calls onSyncFullMouth with "skip", a null second argument and a PanoramicSyncResultHandler that
 * shares the same syncing and error state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowNodeDTO

internal class PanoramicSkipSyncAction(
    private val onSyncFullMouth: (String, String?, (PanoramicCandidateRequestResult) -> Unit) -> Unit,
    private val pendingPanoramicSyncNode: MutableState<HopuVisitFlowNodeDTO?>,
    private val syncingPanoramic: MutableState<Boolean>,
    private val detailError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingPanoramicSyncNode.value = null
        syncingPanoramic.value = true
        onSyncFullMouth("skip", null, PanoramicSyncResultHandler(syncingPanoramic, detailError))
    }
}
