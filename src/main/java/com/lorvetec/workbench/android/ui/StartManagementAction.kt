/*
 * Runs one management action, cancel, restart or delete, with at most one in flight at a time. It
 * sets the working flag, clears the old error, builds a ManagementDoneCallback for the same action
 * and hands it to the matching handler, which reports back through it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class StartManagementAction(
    private val action: VisitFlowIosManagementAction,
    private val onCancel: ((String?) -> Unit) -> Unit,
    private val onRestart: ((String?) -> Unit) -> Unit,
    private val onDelete: ((String?) -> Unit) -> Unit,
    private val managementWorking: MutableState<Boolean>,
    private val managementError: MutableState<String?>,
    private val pendingManagementAction: MutableState<VisitFlowIosManagementAction?>,
    private val managementNotice: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A repeat request while a call is running is ignored, and only ManagementDoneCallback
        // resets this flag.
        if (managementWorking.value) return
        managementWorking.value = true
        managementError.value = null
        val done = ManagementDoneCallback(
            action = action,
            managementWorking = managementWorking,
            pendingManagementAction = pendingManagementAction,
            managementError = managementError,
            managementNotice = managementNotice,
        )
        // The when covers every enum value, so each action reaches exactly one handler.
        when (action) {
            VisitFlowIosManagementAction.Cancel -> onCancel(done)
            VisitFlowIosManagementAction.Restart -> onRestart(done)
            VisitFlowIosManagementAction.Delete -> onDelete(done)
        }
    }
}
