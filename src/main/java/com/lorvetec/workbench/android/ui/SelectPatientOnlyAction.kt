/*
 * Selects a patient by setting the chosen patient and their id.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO

private class SelectPatientOnlyAction(
    private val patient: HopuPatientDTO,
    private val selectedPatient: MutableState<HopuPatientDTO?>,
    private val patientId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedPatient.value = patient
        // Unlike SelectPatientAction, it leaves the search text as typed.
        patientId.value = patient.id
    }
}
