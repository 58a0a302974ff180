/*
 * Sends an update for the current patient and replaces it with the returned patient, then calls
 * onChanged before finish(true); any failure leaves the state untouched and calls finish(false).
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuPatientUpdateDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun updatePatientRecord(
    session: AppSession,
    request: HopuPatientUpdateDTO,
    currentPatient: MutableState<HopuPatientDTO>,
    onChanged: () -> Unit,
    finish: (Boolean) -> Unit
) {
    runCatching { session.api.updatePatient(currentPatient.value.id, request) }
        .onSuccess { updated ->
            currentPatient.value = updated
            onChanged()
            finish(true)
        }
        .onFailure { finish(false) }
}
