/*
 * Calls setConfirmExit with false first and only then runs the caller's onDismiss callback.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ConfirmExitDismiss(private val onDismiss: () -> Unit, private val confirmExitDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setConfirmExit(confirmExitDelegate, false)
        onDismiss()
    }
}
