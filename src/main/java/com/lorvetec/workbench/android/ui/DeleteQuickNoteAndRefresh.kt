/*
 * Deletes a quick note through the session API, clears the shown note detail and impacts,
 * refreshes the current patient and reports success to finish. If the delete or onChanged throws,
 * finish receives false.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteProfileImpactsDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun deleteQuickNoteAndRefresh(
    session: AppSession,
    noteId: String,
    onChanged: () -> Unit,
    quickNoteDetail: MutableState<HopuQuickNoteDTO?>,
    quickNoteImpacts: MutableState<HopuQuickNoteProfileImpactsDTO?>,
    currentPatient: MutableState<HopuPatientDTO>,
    finish: (Boolean) -> Unit,
) {
    val ok = runCatching {
        session.api.deleteQuickNote(noteId)
        quickNoteDetail.value = null
        quickNoteImpacts.value = null
        // A failed patient reload is caught here so it does not fail the deletion, and the patient
        // already shown stays.
        val refreshedPatient = runCatching { session.api.patient(currentPatient.value.id) }.getOrNull()
        currentPatient.value = refreshedPatient ?: currentPatient.value
        onChanged()
    }.isSuccess
    finish(ok)
}
