/*
 * Fetches a patient's full record by id and stores it in the chat's detail state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

// Keeps the current detail when the fetch fails.
internal suspend fun loadChatPatient(
    session: AppSession,
    patient: HopuPatientDTO,
    detail: MutableState<HopuPatientDTO?>,
) {
    // runCatching turns any thrown failure into null, so a failed fetch never throws out of this
    // function.
    val fetched = runCatching { session.api.patient(patient.id) }.getOrNull()
    detail.value = fetched ?: detail.value
}
