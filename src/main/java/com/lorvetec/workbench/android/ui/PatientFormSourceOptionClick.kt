/*
 * Builds a handler that applies the chosen source option, then closes the picker by setting
 * showSourcePicker false.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private fun PatientFormSourceOptionClick(
    onSourceChange: (String) -> Unit,
    option: String,
    showSourcePicker: MutableState<Boolean>,
): () -> Unit = {
    onSourceChange(option)
    showSourcePicker.value = false
}
