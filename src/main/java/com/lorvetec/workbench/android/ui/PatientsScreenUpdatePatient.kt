/*
 * Sends a patient update and reports the result through finish; a failure leaves the selection and
 * counter untouched.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuPatientUpdateDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun patientsScreenUpdatePatient(
    session: AppSession,
    patient: HopuPatientDTO,
    payload: HopuPatientUpdateDTO,
    finish: (Boolean) -> Unit,
    selected: MutableState<HopuPatientDTO?>,
    refresh: MutableIntState,
) {
    val result = runCatching { session.api.updatePatient(patient.id, payload) }
    result.onSuccess {
        selected.value = it
        // The counter rises on every success, so state keyed on it changes even when the returned
        // patient equals the current one.
        refresh.intValue += 1
        finish(true)
    }
    result.onFailure { finish(false) }
}
