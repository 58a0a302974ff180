/*
 * Authorizes a report for a phone number and wechat flag, stores the returned report in the shared
 * detail state, re-fetches the current patient and notifies the caller. It then calls finish once:
 * null on success, an error message on failure.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

internal class AuthorizeOralAssessmentTask(
    private val session: AppSession,
    private val report: HopuOralAssessmentDTO,
    private val phone: String,
    private val wechat: Boolean,
    private val onChanged: () -> Unit,
    private val assessmentDetail: MutableState<HopuOralAssessmentDTO?>,
    private val currentPatient: MutableState<HopuPatientDTO>,
    private val finish: (String?) -> Unit,
) {
    suspend fun run() {
        runCatching {
            assessmentDetail.value = session.api.authorizeOralAssessment(report.id, phone, wechat)
            // Refresh failures are swallowed here, so they never turn an authorization that is
            // already stored into a reported failure.
            runCatching { session.api.patient(currentPatient.value.id) }
                .onSuccess { currentPatient.value = it }
            onChanged()
        }.onSuccess {
            finish(null)
        }.onFailure { error ->
            finish(error.message ?: "手机号授权失败，请稍后重试")
        }
    }
}
