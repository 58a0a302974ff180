/*
 * Hides the confirmation prompt by setting the shared confirmVisible state to false.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class HideConfirmAction(private val confirmVisible: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmVisible.value = false
    }
}
