/*
 * Builds a handler that closes the source picker by setting showSourcePicker false.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private fun PatientFormSourcePickerDismiss(
    showSourcePicker: MutableState<Boolean>,
): () -> Unit = { showSourcePicker.value = false }
