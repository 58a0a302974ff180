/*
 * Callable that hides the patient dropdown by setting its shared open state to false.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ClosePatientMenuAction(
    private val patientMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        patientMenuOpen.value = false
    }
}
