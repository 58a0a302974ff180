/*
 * Deletes a quick note, clears the note detail and impacts state, then reloads the patient into
 * the selection and reports success or failure through finish.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteProfileImpactsDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun patientsScreenDeleteQuickNote(
    session: AppSession,
    noteId: String,
    quickNoteDetail: MutableState<HopuQuickNoteDTO?>,
    quickNoteImpacts: MutableState<HopuQuickNoteProfileImpactsDTO?>,
    patient: HopuPatientDTO,
    selected: MutableState<HopuPatientDTO?>,
    finish: (Boolean) -> Unit,
) {
    // A failed delete skips the clearing and ends in finish(false); a failed patient reload does
    // not, as it falls back to the given patient.
    val result = runCatching {
        session.api.deleteQuickNote(noteId)
        quickNoteDetail.value = null
        quickNoteImpacts.value = null
        // If reloading the patient fails, keep the current patient data.
        selected.value = runCatching { session.api.patient(patient.id) }.getOrDefault(patient)
    }
    result.onSuccess { finish(true) }
    result.onFailure { finish(false) }
}
