/*
 * Handles a tap on one picker entry, calling onChange only for a real change of owner, then hides
 * the picker.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class OwnerPickerItemClick(

    private val option: String?,

    private val selected: String?,

    private val onChange: (String?) -> Unit,

    private val showPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        when (val pickedOption = option) {
            // A null option calls onChange only when something is currently selected.
            null -> if (selected != null) onChange(null)
            selected -> Unit
            else -> onChange(pickedOption)
        }
        writeShowPicker(showPicker, false)
    }
}
