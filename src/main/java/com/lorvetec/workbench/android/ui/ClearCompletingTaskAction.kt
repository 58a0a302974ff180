/*
 * Callback that resets the shared completing-task id to null, reopening the completion guard.
 */
package com.lorvetec.workbench.android.ui

internal class ClearCompletingTaskAction(
    private val switchboardCompletingTaskId: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        writeCompletingTaskId(switchboardCompletingTaskId, null)
    }
}
