/*
 * Clears the pending management action and its error, but only when no management call is running.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ClearManagementState(
    private val managementWorking: MutableState<Boolean>,
    private val pendingManagementAction: MutableState<VisitFlowIosManagementAction?>,
    private val managementError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // While a call is in flight this does nothing, so ManagementDoneCallback settles that
        // state when the call ends.
        if (!managementWorking.value) {
            pendingManagementAction.value = null
            managementError.value = null
        }
    }
}
