/*
 * Boolean callback that passes whatever open value it receives to setTaskOwnerDialogOpen, so one
 * instance handles both true and false.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class TaskOwnerDialogOpenUpdater(
    private val taskOwnerDialogOpen: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(open: Boolean) {
        setTaskOwnerDialogOpen(taskOwnerDialogOpen, open)
    }
}
