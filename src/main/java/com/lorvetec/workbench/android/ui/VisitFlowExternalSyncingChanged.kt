package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

/**
 * Stores the flag. A false value leaves the sync menu's visibility as it was.
 */
private class VisitFlowExternalSyncingChanged(
    private val visitFlowExternalSyncingDelegate: MutableState<Boolean>,
    private val showVisitFlowSyncMenuDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        visitFlowExternalSyncingDelegate.value = p1
        // Hide the sync menu once an external sync starts
        if (p1) showVisitFlowSyncMenuDelegate.value = false
    }

}
