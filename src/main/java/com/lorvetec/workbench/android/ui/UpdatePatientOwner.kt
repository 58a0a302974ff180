/*
 * Sends an owner update for a patient. On success it replaces the selected patient with the
 * server's returned copy and bumps a refresh counter; finish reports true or false.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuPatientOwnerUpdateDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun updatePatientOwner(
    session: AppSession,
    patient: HopuPatientDTO,
    payload: HopuPatientOwnerUpdateDTO,
    finish: (Boolean) -> Unit,
    selected: MutableState<HopuPatientDTO?>,
    refresh: MutableIntState,
) {
    runCatching { session.api.updatePatientOwners(patient.id, payload) }
        .onSuccess { updated ->
            selected.value = updated
            // Each success raises the counter by one, for example from 2 to 3, which gives readers
            // of this state a new value to react to.
            refresh.value += 1
            finish(true)
        }
        .onFailure { finish(false) }
}
