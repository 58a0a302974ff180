/*
 * Generates the assessment for a report, stores the returned report, reloads the selected patient
 * and increments refresh; finish receives null on success or an error message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

suspend fun generateOralAssessmentAndRefresh(
    session: AppSession,
    report: HopuOralAssessmentDTO,
    patientAssessmentDetail: MutableState<HopuOralAssessmentDTO?>,
    selected: MutableState<HopuPatientDTO?>,
    refresh: MutableIntState,
    finish: (String?) -> Unit
) {
    // An error without a message is reported as the fixed fallback text.
    finish(runCatching {
        patientAssessmentDetail.value = session.api.generateOralAssessment(report.id)
        // Reload the selected patient, keeping the current one if the reload fails.
        selected.value = selected.value?.let { patient ->
            runCatching { session.api.patient(patient.id) }.getOrElse { patient }
        }
        // Runs only when generation succeeded, so a failed generate call leaves detail, patient
        // and counter unchanged.
        refresh.intValue++
        null
    }.getOrElse { error -> error.message ?: "评估报告生成失败，请稍后重试" })
}
