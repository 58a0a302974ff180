/*
 * Finishes a defer request: the updating id is cleared and the handler's result becomes the detail
 * error, where null leaves no error shown.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class DeferConsultationCallback(
    private val updatingConsultationId: MutableState<String?>,
    private val detailError: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        updatingConsultationId.value = null
        detailError.value = result
    }
}
