/*
 * Builds a handler that opens the source picker by setting showSourcePicker true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private fun PatientFormSourcePickerOpen(
    showSourcePicker: MutableState<Boolean>,
): () -> Unit = { showSourcePicker.value = true }
