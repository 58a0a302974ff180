/*
 * Fetches a quick note and its profile impacts, then reloads the patient, and writes each result
 * into Compose state. It writes only while its requestGeneration still equals the shared
 * quickNoteRequestGeneration, so results from an older refresher are dropped once a newer one has
 * claimed the counter.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteProfileImpactsDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

internal class QuickNoteDetailRefresher(
    private val requestGeneration: Int,
    private val session: AppSession,
    private val noteId: String,
    private val quickNoteRequestGeneration: MutableIntState,
    private val quickNoteDetail: MutableState<HopuQuickNoteDTO?>,
    private val quickNoteImpacts: MutableState<HopuQuickNoteProfileImpactsDTO?>,
    private val patient: HopuPatientDTO,
    private val selected: MutableState<HopuPatientDTO?>,
    private val refresh: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val detailResult = runCatching { session.api.quickNote(noteId) }.getOrNull()
        // Both requests turn failures into null and run one after the other.
        val impactsResult = runCatching { session.api.quickNoteProfileImpacts(noteId) }.getOrNull()
        // A newer quick note request has started; drop this result.
        if (requestGeneration != quickNoteRequestGeneration.intValue) {
            return Unit
        }
        // A failed detail request keeps the note already shown, but a failed impacts request
        // clears impacts to null.
        quickNoteDetail.value = detailResult ?: quickNoteDetail.value
        quickNoteImpacts.value = impactsResult
        // If the patient request fails, the patient passed in is used instead.
        val latest = runCatching { session.api.patient(patient.id) }.getOrDefault(patient)
        // Checked again because the patient request suspends, and a newer request may have started
        // meanwhile.
        if (requestGeneration != quickNoteRequestGeneration.intValue) {
            return Unit
        }
        selected.value = latest
        // Incremented even when the patient fetch failed, so anything reading refresh sees a
        // change.
        refresh.intValue = refresh.intValue + 1
        return Unit
    }
}
