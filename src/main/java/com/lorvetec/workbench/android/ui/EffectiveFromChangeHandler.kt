/*
 * Callback that writes a new effective-from string into its state; a null input falls back to the
 * value currently read from that state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class EffectiveFromChangeHandler(
    private val effectiveFromState: MutableState<String>,
) : (String?) -> Unit {
    override fun invoke(newValue: String?) {
        fixedPairingEditorSheetSetEffectiveFrom(
            state = effectiveFromState,
            value = newValue ?: fixedPairingEditorSheetEffectiveFrom(effectiveFromState),
        )
    }
}
