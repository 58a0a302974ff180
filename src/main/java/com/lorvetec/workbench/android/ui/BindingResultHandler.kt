/*
 * Turns the result of a binding submission into UI state: null means success and any other value
 * is the error text to show. It always clears the submitting flag first, then, in pending-claim
 * mode, writes the outcome into the shared action message. Otherwise it closes the binding form
 * and records the outcome in the rebind flag and notice.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class BindingResultHandler(
    private val isPendingClaim: Boolean,
    private val isSubmittingBinding: MutableState<Boolean>,
    private val actionMessage: MutableState<String?>,
    private val showBindingForm: MutableState<Boolean>,
    private val rebindSucceeded: MutableState<Boolean>,
    private val rebindNoticeMessage: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(errorMessage: String?) {
        // Cleared on both success and failure, so the submit button is enabled again.
        isSubmittingBinding.value = false
        if (isPendingClaim) {
            actionMessage.value =
                errorMessage ?: "录音认领成功，正在进入分析归档。"
        } else {
            showBindingForm.value = false
            // Only a null error counts as success.
            rebindSucceeded.value = errorMessage == null
            rebindNoticeMessage.value =
                errorMessage ?: "已开始重新绑定，正在后台重新分析，完成后会自动刷新为「已归档」。"
        }
    }
}
