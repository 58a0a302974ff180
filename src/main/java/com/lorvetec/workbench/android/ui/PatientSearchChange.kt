/*
 * Forwards each text change from the patient search field into the shared search state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class PatientSearchChange(
    private val patientSearch: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        patientSearch.value = text
    }
}
