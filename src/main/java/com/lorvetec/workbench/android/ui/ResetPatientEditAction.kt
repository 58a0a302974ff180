package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts editing a patient. The edit fields are refilled from the patient DTO, editing mode is
 * switched on, and the detail view is scrolled to the top in a coroutine.
 */
private class ResetPatientEditAction(
    private val detailScope: CoroutineScope,
    private val patient: HopuPatientDTO,
    private val nameState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val genderState: MutableState<String>,
    private val ageState: MutableState<String>,
    private val sourceState: MutableState<String>,
    private val isEditingPatientState: MutableState<Boolean>,
    private val detailScrollState: ScrollState,
) : () -> Unit {
    override fun invoke() {
        // Fields are reset before editing is turned on, so the form starts from the patient's
        // stored values rather than from text left by an earlier edit.
        resetPatientEditFields(patient, nameState, phoneState, genderState, ageState, sourceState)
        setEditingPatient(isEditingPatientState, true)
        // Launched in detailScope; invoke returns right after the launch, without waiting for the
        // scroll to finish.
        detailScope.launch { scrollDetailToTop(detailScrollState) }
    }
}
