/*
 * Opens the confirmation prompt by setting the shared confirmVisible state to true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class ShowConfirmAction(private val confirmVisible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmVisible.value = true
    }
}
