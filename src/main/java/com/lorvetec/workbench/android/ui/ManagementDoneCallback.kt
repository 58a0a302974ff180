/*
 * Settles management state when a cancel, restart or delete call reports back, always clearing the
 * working flag that StartManagementAction set.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ManagementDoneCallback(
    private val action: VisitFlowIosManagementAction,
    private val managementWorking: MutableState<Boolean>,
    private val pendingManagementAction: MutableState<VisitFlowIosManagementAction?>,
    private val managementError: MutableState<String?>,
    private val managementNotice: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        managementWorking.value = false
        when {
            // A delete reports its message as a notice instead of an error
            action == VisitFlowIosManagementAction.Delete && result != null -> {
                pendingManagementAction.value = null
                managementError.value = null
                managementNotice.value = result
            }
            else -> {
                // For Cancel, Restart or a null Delete result, a non-null result stays as the
                // error with the pending action kept, and null clears both.
                managementError.value = result
                if (result == null) pendingManagementAction.value = null
            }
        }
    }
}
