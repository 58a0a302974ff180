/*
 * Asks the server to generate an oral assessment report, stores the returned report as the shared
 * detail, re-fetches the current patient and notifies the caller. It then calls finish once, with
 * null on success or an error message on failure.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

internal class GenerateOralAssessmentTask(
    private val session: AppSession,
    private val report: HopuOralAssessmentDTO,
    private val onChanged: () -> Unit,
    private val assessmentDetail: MutableState<HopuOralAssessmentDTO?>,
    private val currentPatient: MutableState<HopuPatientDTO>,
    private val finish: (String?) -> Unit,
) {
    suspend fun run() {
        runCatching {
            assessmentDetail.value = session.api.generateOralAssessment(report.id)
            runCatching { session.api.patient(currentPatient.value.id) }
                .onSuccess { currentPatient.value = it }
            // A throw from onChanged also lands in onFailure, so finish receives its message
            // instead of null.
            onChanged()
        }.onSuccess {
            finish(null)
        }.onFailure { error ->
            finish(error.message ?: "评估报告生成失败，请稍后重试")
        }
    }
}
