/*
 * Creates a quick note, then fills the note detail, profile impacts and selected patient states as
 * best it can before calling finish(true); only an exception from createQuickNote or a state write
 * leads to finish(false).
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteProfileImpactsDTO
import com.lorvetec.workbench.android.session.AppSession

import java.io.File

internal suspend fun saveQuickNote(
    session: AppSession,
    patient: HopuPatientDTO,
    content: String,
    file: File?,
    quickNoteDetail: androidx.compose.runtime.MutableState<HopuQuickNoteDTO?>,
    quickNoteImpacts: androidx.compose.runtime.MutableState<HopuQuickNoteProfileImpactsDTO?>,
    selected: androidx.compose.runtime.MutableState<HopuPatientDTO?>,
    finish: (Boolean) -> Unit,
) {
    runCatching {
        // The three follow-up fetches below all key off created.id or patient.id.
        val created = session.api.createQuickNote(patient.id, content, file)
        quickNoteDetail.value = runCatching { session.api.quickNote(created.id) }.getOrDefault(created)
        // Impacts become null on failure, unlike the detail and patient, which fall back to the
        // values already in hand.
        quickNoteImpacts.value = runCatching { session.api.quickNoteProfileImpacts(created.id) }.getOrNull()
        selected.value = runCatching { session.api.patient(patient.id) }.getOrDefault(patient)
    }.onSuccess {
        finish(true)
    }.onFailure {
        finish(false)
    }
}
