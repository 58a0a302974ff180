/*
 * Callback that writes each checked value of the has-effective-to toggle straight into its state,
 * with no checks.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class HasEffectiveToChangeHandler(
    private val hasEffectiveToState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        fixedPairingEditorSheetSetHasEffectiveTo(hasEffectiveToState, checked)
    }
}
