/*
 * Fetches a patient's change history for one profile field, stores it in Compose state, and
 * reports through done: null on success, or a fixed message on failure.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuProfileFieldHistoryDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadPatientFieldHistory(
    session: AppSession,
    patient: HopuPatientDTO,
    fieldKey: String,
    done: (String?) -> Unit,
    fieldHistory: MutableState<HopuProfileFieldHistoryDTO?>,
) {
    runCatching { session.api.patientProfileFieldHistory(patient.id, fieldKey) }
        .onSuccess {
            // The state is set before done runs, so the caller already sees the data when it is
            // notified.
            fieldHistory.value = it
            done(null)
        }
        .onFailure { done("字段历史暂不可用") }
}
