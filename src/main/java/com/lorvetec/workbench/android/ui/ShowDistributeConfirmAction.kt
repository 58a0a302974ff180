/*
 * Opens the distribute confirmation by setting its shared visibility flag to true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class ShowDistributeConfirmAction(
    private val showDistributeConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDistributeConfirm.value = true
    }
}
