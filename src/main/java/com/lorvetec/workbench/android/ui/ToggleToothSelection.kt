/*
 * Selects a tooth by code, or deselects it when that same code is already selected, and always
 * turns show-all-teeth mode off.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ToggleToothSelection(
    private val selectedToothCodeState: MutableState<String?>,
    private val showAllTeethState: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(code: String) {
        selectedToothCodeState.value = if (selectedToothCodeState.value == code) null else code
        showAllTeethState.value = false
    }
}
