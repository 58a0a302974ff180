/*
 * Dismiss callback with the same effect as ClearCompletingTaskAction: it writes null to the
 * completing-task id.
 */
package com.lorvetec.workbench.android.ui

internal class ClearCompletingTaskOnDismissAction(
    private val switchboardCompletingTaskId: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
            writeCompletingTaskId(switchboardCompletingTaskId, null)
    }
}
