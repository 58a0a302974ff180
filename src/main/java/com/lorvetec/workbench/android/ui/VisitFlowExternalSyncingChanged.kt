/*
 * Callback that stores the external sync flag and also closes the sync menu, but only when syncing
 * is true; a false value leaves the menu state as it was.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class VisitFlowExternalSyncingChanged(
    private val visitFlowExternalSyncingDelegate: MutableState<Boolean>,
    private val showVisitFlowSyncMenuDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(syncing: Boolean) {
        visitFlowExternalSyncingDelegate.value = syncing
        // Hide the sync menu once an external sync starts
        if (syncing) showVisitFlowSyncMenuDelegate.value = false
    }

}
