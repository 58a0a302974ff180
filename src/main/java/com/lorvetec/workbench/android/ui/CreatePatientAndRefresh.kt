/*
 * Creates a patient on the server and updates the screen state from the result. On success it
 * clears the load error, closes the create form and bumps the refresh counter. On failure it
 * stores the message instead, and the form closes in both cases.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientWriteDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun createPatientAndRefresh(
    session: AppSession,
    payload: HopuPatientWriteDTO,
    patientLoadError: MutableState<String?>,
    showCreate: MutableState<Boolean>,
    refresh: MutableIntState,
) {
    runCatching { session.api.createPatient(payload) }
        .onSuccess {
            patientLoadError.value = null
            showCreate.value = false
            // Observers of the counter reload on any change, so each success moves it by one, for
            // example from 3 to 4.
            refresh.intValue += 1
        }
        .onFailure {
            // The failure is recorded in patientLoadError.
            patientLoadError.value = it.message ?: it.toString()
            showCreate.value = false
        }
}
