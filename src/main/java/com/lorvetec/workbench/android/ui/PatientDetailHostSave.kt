/*
 * Creates a quick note for the current patient, then refreshes the note, its profile impacts and
 * the patient into Compose state, reporting the outcome through finish.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteProfileImpactsDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun AndroidPatientDetailHost(
    session: AppSession,
    content: String,
    inputType: String,
    onChanged: () -> Unit,
    currentPatient: MutableState<HopuPatientDTO>,
    quickNoteDetail: MutableState<HopuQuickNoteDTO?>,
    quickNoteImpacts: MutableState<HopuQuickNoteProfileImpactsDTO?>,
    finish: (Boolean) -> Unit
) {
    // Only createQuickNote or onChanged can reach onFailure, since each follow-up fetch catches
    // its own error.
    runCatching {
        // The third parameter keeps its default value.
        val note = session.api.createQuickNote(
            currentPatient.value.id,
            content,
            source = inputType,
        )
        // A failed refetch keeps the created note; failed impacts become null.
        quickNoteDetail.value = runCatching { session.api.quickNote(note.id) }.getOrDefault(note)
        quickNoteImpacts.value = runCatching { session.api.quickNoteProfileImpacts(note.id) }.getOrNull()
        // On failure the patient state keeps its old value.
        currentPatient.value = runCatching { session.api.patient(currentPatient.value.id) }.getOrDefault(
            currentPatient.value,
        )
        onChanged()
    }.onSuccess {
        finish(true)
    }.onFailure {
        finish(false)
    }
}
