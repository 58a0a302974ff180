/*
 * Click handler that first marks the time filter active and then opens the time mode options
 * through the shared visibility state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class PatientQuickFilterOpenTimeMode(
    private val onTimeFilterActiveChange: (Boolean) -> Unit,
    private val showTimeModeOptions: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onTimeFilterActiveChange(true)
        showTimeModeOptions.value = true
    }
}
