/*
 * Starts a full-mouth sync with no readiness check by setting the syncing flag, clearing the error
 * and passing a PanoramicSyncResultHandler to onSyncFullMouth to end the flag.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class SyncFullMouthAction(
    private val onSyncFullMouth: (String?, String?, (PanoramicCandidateRequestResult) -> Unit) -> Unit,
    private val syncingPanoramic: MutableState<Boolean>,
    private val detailError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        syncingPanoramic.value = true
        detailError.value = null
        onSyncFullMouth(null, null, PanoramicSyncResultHandler(syncingPanoramic, detailError))
    }
}
