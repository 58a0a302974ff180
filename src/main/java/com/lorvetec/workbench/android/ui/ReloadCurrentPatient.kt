/*
 * Reloads the current patient by its id, keeping the existing value if the request fails, and
 * calls onChanged in either case.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun reloadCurrentPatient(
    onChanged: () -> Unit,
    session: AppSession,
    currentPatient: MutableState<HopuPatientDTO>,
) {
    currentPatient.value = runCatching {
        session.api.patient(currentPatient.value.id)
    }.getOrNull() ?: currentPatient.value
    onChanged()
}
