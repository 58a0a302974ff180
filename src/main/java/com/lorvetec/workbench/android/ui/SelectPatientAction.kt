/*
 * Applies a tapped patient from the search results to the selection state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO

internal class SelectPatientAction(
    private val patient: HopuPatientDTO,
    private val selectedPatient: MutableState<HopuPatientDTO?>,
    private val patientId: MutableState<String>,
    private val patientSearch: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedPatient.value = patient
        patientId.value = patient.id
        // Replaces the search text with the chosen patient's name, so the field shows the
        // selection.
        patientSearch.value = patient.name
    }
}
