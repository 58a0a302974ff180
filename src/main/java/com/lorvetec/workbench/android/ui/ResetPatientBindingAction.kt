/*
 * Returns the patient-binding form to a blank state and shows it: it empties the typed id and
 * search, drops the results and selection, and clears any earlier message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO

private class ResetPatientBindingAction(
    private val patientId: MutableState<String>,
    private val patientSearch: MutableState<String>,
    private val patientResults: MutableState<List<HopuPatientDTO>>,
    private val selectedPatient: MutableState<HopuPatientDTO?>,
    private val showBindingForm: MutableState<Boolean>,
    private val actionMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        patientId.value = ""
        patientSearch.value = ""
        patientResults.value = emptyList()
        // The selection is cleared with the results so no chosen patient remains outside the empty
        // list.
        selectedPatient.value = null
        showBindingForm.value = true
        actionMessage.value = null
    }
}
