/*
 * Opens the task-owner dialog by setting its flag to true; nothing in this class ever sets the
 * flag back to false.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

class TaskOwnerDialogOpenAction(
    private val taskOwnerDialogOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setTaskOwnerDialogOpen(taskOwnerDialogOpen, true)
    }
}
