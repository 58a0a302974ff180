/*
 * Deletes an oral assessment through the session API, then clears the open detail, reloads the
 * selected patient and bumps the refresh counter so the Compose state reflects the deletion.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun deleteOralAssessmentAndRefresh(
    session: AppSession,
    report: HopuOralAssessmentDTO,
    patientAssessmentDetail: MutableState<HopuOralAssessmentDTO?>,
    selected: MutableState<HopuPatientDTO?>,
    refresh: MutableIntState,
    finish: (String?) -> Unit,
) {
    // If the delete fails, none of the state changes below happen and finish gets the error
    // message or the fixed fallback text. A failed patient reload is handled inside and does not
    // count as a failure.
    runCatching {
        session.api.deleteOralAssessment(report.id)
        patientAssessmentDetail.value = null
        // Reload the selected patient, keeping the current one if that fails
        selected.value?.let { patient ->
            selected.value = runCatching { session.api.patient(patient.id) }.getOrElse { patient }
        }
        refresh.intValue += 1
    }.fold(
        onSuccess = { finish(null) },
        onFailure = { error -> finish(error.message ?: "删除评估报告失败，请稍后重试") },
    )
}
