/*
 * Callable that opens the patient dropdown by setting its shared open state to true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class OpenPatientMenuAction(
    private val patientMenuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        patientMenuOpen.value = true
    }
}
