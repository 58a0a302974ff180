/*
 * Refetches a quick note and its profile impacts, stores them if this request is still the latest,
 * then refreshes the current patient and calls onChanged. A request counts as the latest when the
 * caller's requestGeneration still equals quickNoteRequestGeneration after both note calls return.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteProfileImpactsDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun reloadQuickNoteDetail(
    session: AppSession,
    noteId: String,
    quickNoteRequestGeneration: MutableIntState,
    quickNoteDetail: MutableState<HopuQuickNoteDTO?>,
    quickNoteImpacts: MutableState<HopuQuickNoteProfileImpactsDTO?>,
    currentPatient: MutableState<HopuPatientDTO>,
    requestGeneration: Int,
    onChanged: () -> Unit
) {
    val detail = runCatching { session.api.quickNote(noteId) }.getOrNull()
    val impacts = runCatching { session.api.quickNoteProfileImpacts(noteId) }.getOrNull()
    // A newer request has started; drop these results.
    if (requestGeneration != quickNoteRequestGeneration.intValue) {
        return
    }
    // If the detail fetch fails, the old note is kept, but if the impacts fetch fails, impacts are
    // cleared to null.
    quickNoteDetail.value = detail ?: quickNoteDetail.value
    quickNoteImpacts.value = impacts
    // If the patient refresh fails, the current patient value is kept.
    currentPatient.value = runCatching { session.api.patient(currentPatient.value.id) }.getOrElse { currentPatient.value }
    onChanged()
}
