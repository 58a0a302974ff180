/*
 * Ends a panoramic sync by clearing the syncing flag and copying the result's error into the
 * detail error, replacing any earlier message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class PanoramicSyncResultHandler(
    private val syncingPanoramic: MutableState<Boolean>,
    private val detailError: MutableState<String?>,
) : (PanoramicCandidateRequestResult) -> Unit {
    override fun invoke(result: PanoramicCandidateRequestResult) {
        syncingPanoramic.value = false
        detailError.value = result.error
    }
}
