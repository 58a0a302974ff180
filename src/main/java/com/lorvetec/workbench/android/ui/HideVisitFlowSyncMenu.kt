/*
 * Closes the visit-flow sync menu by setting its shown flag to false; calling it while the menu is
 * already closed changes nothing.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

class HideVisitFlowSyncMenu(
    private val showVisitFlowSyncMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowVisitFlowSyncMenu(showVisitFlowSyncMenu, false)
    }
}
