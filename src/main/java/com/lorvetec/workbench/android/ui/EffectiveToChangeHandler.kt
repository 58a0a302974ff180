/*
 * Callback that writes a new effective-to string into its state; a null input falls back to the
 * value currently read from that state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class EffectiveToChangeHandler(
    private val effectiveToState: MutableState<String>,
) : (String?) -> Unit {
    override fun invoke(newValue: String?) {
        fixedPairingEditorSheetSetEffectiveTo(
            state = effectiveToState,
            value = newValue ?: fixedPairingEditorSheetEffectiveTo(effectiveToState),
        )
    }
}
