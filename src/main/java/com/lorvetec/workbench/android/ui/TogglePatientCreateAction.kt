/*
 * Opens or closes the create-patient form. When the new-patient name is still blank, it prefills
 * the name from the trimmed search keyword, without overwriting a typed name.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class TogglePatientCreateAction(
    private val showCreatePatient: MutableState<Boolean>,
    private val newPatientName: MutableState<String>,
    private val patientSearch: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        showCreatePatient.value = !showCreatePatient.value
        if (newPatientName.value.isBlank()) newPatientName.value = patientSearch.value.trim()
    }
}
