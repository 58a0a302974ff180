/*
 * Click callback that writes "nurse" into the same picker state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class FixedPairingFilterSheetNurseChoice(
    private val picker: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        picker.value = "nurse"
    }
}
