/*
 * Ends the sync started from PanoramicSyncAction with the same steps as
 * PanoramicSyncResultHandler: it clears the syncing flag and shows the result's error.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class PanoramicSyncResultHandlerForNode(
    private val syncingPanoramic: MutableState<Boolean>,
    private val detailError: MutableState<String?>,
) : (PanoramicCandidateRequestResult) -> Unit {
    override fun invoke(result: PanoramicCandidateRequestResult) {
        syncingPanoramic.value = false
        detailError.value = result.error
    }
}
