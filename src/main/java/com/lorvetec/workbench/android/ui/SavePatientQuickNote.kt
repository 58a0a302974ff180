/*
 * Creates a quick note for the patient, reloads its detail, profile impacts and the patient into
 * Compose state, then reports the outcome through finish.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteProfileImpactsDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun savePatientQuickNote(
    session: AppSession,
    patient: HopuPatientDTO,
    content: String,
    inputType: String,
    quickNoteDetail: MutableState<HopuQuickNoteDTO?>,
    quickNoteImpacts: MutableState<HopuQuickNoteProfileImpactsDTO?>,
    selected: MutableState<HopuPatientDTO?>,
    finish: (Boolean) -> Unit,
) {
    runCatching {
        val created = session.api.createQuickNote(
            patientId = patient.id,
            body = content,
            source = inputType,
        )
        // If reloading the note fails, the note returned by createQuickNote is shown instead.
        quickNoteDetail.value = runCatching { session.api.quickNote(created.id) }.getOrDefault(created)
        // A failed impacts fetch sets the value to null rather than leaving earlier impacts.
        quickNoteImpacts.value = runCatching { session.api.quickNoteProfileImpacts(created.id) }.getOrNull()
        // On failure, the patient passed in stays selected.
        selected.value = runCatching { session.api.patient(patient.id) }.getOrDefault(patient)
    }
        .onSuccess {
            finish(true)
        }
        .onFailure {
            // The reloads above catch their own errors, so a failing createQuickNote is what
            // normally leads here.
            finish(false)
        }
}
