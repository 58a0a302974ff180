/*
 * Click callback that writes "doctor" into the shared picker state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class FixedPairingFilterSheetDoctorChoice(
    private val picker: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        picker.value = "doctor"
    }
}
