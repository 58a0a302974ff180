/*
 * Calls setConfirmExit with false and runs no other callback, unlike ConfirmExitDismiss.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ConfirmExitReset(private val confirmExitDelegate: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setConfirmExit(confirmExitDelegate, false)
    }
}
