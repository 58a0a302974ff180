/*
 * Opens the refuse dialog with its reason reset to a fixed default text, replacing any reason
 * entered earlier.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ShowRefuseDialogAction(
    private val refuseReason: MutableState<String>,
    private val showRefuseDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        refuseReason.value = "患者放弃拍摄"
        showRefuseDialog.value = true
    }
}
