/*
 * Supplies the text for the binding submit button from the claim mode and the live submitting
 * flag.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SubmitButtonLabel(
    private val isPendingClaim: Boolean,
    private val isSubmittingBinding: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
        Text(
            when {
                // Submitting is checked first, so the busy label replaces both mode labels while a
                // request runs.
                isSubmittingBinding.value -> "提交中…"
                isPendingClaim -> "确认认领"
                else -> "确认更正并重新分析"
            }
        )
    }
}
