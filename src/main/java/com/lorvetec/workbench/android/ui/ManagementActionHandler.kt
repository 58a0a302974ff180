/*
 * Routes a chosen management action: a blocked delete shows its block reason as a notice, and any
 * other action becomes the pending action with the earlier error cleared.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ManagementActionHandler(
    private val deleteBlockedReason: String?,
    private val managementNotice: MutableState<String?>,
    private val pendingManagementAction: MutableState<VisitFlowIosManagementAction?>,
    private val managementError: MutableState<String?>,
) : (VisitFlowIosManagementAction) -> Unit {
    override fun invoke(action: VisitFlowIosManagementAction) {
        // Only Delete can be blocked, and a null reason lets it through.
        if (action == VisitFlowIosManagementAction.Delete && deleteBlockedReason != null) {
            managementNotice.value = deleteBlockedReason
            return
        }
        pendingManagementAction.value = action
        managementError.value = null
    }
}
