/*
 * Finishes a panoramic refusal by clearing the refusing flag and showing the result as the detail
 * error.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class RefuseCallback(
    private val refusingPanoramic: MutableState<Boolean>,
    private val detailError: MutableState<String?>,
    private val showRefuseDialog: MutableState<Boolean>,
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        refusingPanoramic.value = false
        detailError.value = result
        // Only a null result, meaning success, hides the refuse dialog, so a failure stays visible
        // with its message.
        if (result == null) showRefuseDialog.value = false
    }
}
