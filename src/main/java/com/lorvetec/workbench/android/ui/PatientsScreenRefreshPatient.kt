/*
 * Reloads the selected patient from the API, keeping the old object if the call fails, then always
 * increments the refresh counter, even when nothing is selected.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun refreshPatient(
    selected: androidx.compose.runtime.MutableState<HopuPatientDTO?>,
    session: AppSession,
    refresh: androidx.compose.runtime.MutableIntState,
) {
    val current = selected.value
    selected.value = if (current == null) {
        null
    } else {
        runCatching { session.api.patient(current.id) }.getOrDefault(current)
    }
    refresh.intValue = refresh.intValue + 1
}
