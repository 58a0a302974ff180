/*
 * Opens the visit-flow sync menu on tap, but only when no external sync is running; a tap during a
 * sync leaves the menu flag untouched.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

class ShowVisitFlowSyncMenuOnTap(
    private val visitFlowExternalSyncing: MutableState<Boolean>,
    private val showVisitFlowSyncMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!isVisitFlowExternalSyncing(visitFlowExternalSyncing)) {
            setShowVisitFlowSyncMenu(showVisitFlowSyncMenu, true)
        }
    }
}
