/*
 * Completes a patient creation: clears the submitting flag, then shows the given message or, when
 * it is null, a fixed success text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class CreatePatientResultHandler(
    private val isSubmittingState: MutableState<Boolean>,
    private val actionMessageState: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(message: String?) {
        setSubmitting(isSubmittingState, false)
        setActionMessage(actionMessageState, message ?: "患者创建成功，录音正在进入分析归档。")
    }
}
