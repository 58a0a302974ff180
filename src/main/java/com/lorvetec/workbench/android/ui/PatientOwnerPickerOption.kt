/*
 * Tap handler for one owner picker entry: calls onChange only when the entry differs from the
 * current selection, then closes the picker.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class PatientOwnerPickerOption(
    private val option: String?,
    private val selected: String?,
    private val onChange: (String?) -> Unit,
    private val showPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
                    when {
                        // Tapping the null entry clears an existing selection; when nothing is
                        // selected it does nothing.
                        option == null && selected != null -> onChange(null)
                        option != selected -> onChange(option)
                    }
                    // Runs even when nothing changed, so tapping the current entry still closes
                    // the picker.
                    showPicker.value = false
                }
}
