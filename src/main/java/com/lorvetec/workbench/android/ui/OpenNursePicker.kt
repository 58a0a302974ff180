/*
 * Callback that opens the nurse picker by writing "nurse" into the shared picker state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class OpenNursePicker(
    private val pickerState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        fixedPairingEditorSheetSetPicker(pickerState, "nurse")
    }
}
