/*
 * Callback that opens the doctor picker by writing "doctor" into the shared picker state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class OpenDoctorPicker(
    private val pickerState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        fixedPairingEditorSheetSetPicker(pickerState, "doctor")
    }
}
