/*
 * Authorizes an oral assessment report with a phone number, stores the returned report, reloads
 * the selected patient and bumps a refresh counter, then passes finish null on success or an error
 * message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

suspend fun authorizeOralAssessmentAndRefresh(
    session: AppSession,
    report: HopuOralAssessmentDTO,
    phone: String,
    wechat: Boolean,
    patientAssessmentDetail: MutableState<HopuOralAssessmentDTO?>,
    selected: MutableState<HopuPatientDTO?>,
    refresh: MutableIntState,
    finish: (String?) -> Unit
) {
    // A thrown error yields its message, or the fixed fallback text when that message is null.
    finish(runCatching {
        patientAssessmentDetail.value = session.api.authorizeOralAssessment(report.id, phone, wechat)
        // Reload the selected patient, keeping the current one if the reload fails.
        selected.value = selected.value?.let { patient ->
            runCatching { session.api.patient(patient.id) }.getOrElse { patient }
        }
        // Reached only when authorization succeeded, since a failed patient reload is absorbed
        // above; for example 4 becomes 5.
        refresh.intValue++
        null
    }.getOrElse { error -> error.message ?: "手机号授权失败，请稍后重试" })
}
