/*
 * Deletes an oral assessment report on the server, clears the shared detail state, re-fetches the
 * current patient and notifies the caller. It then calls finish once, with null on success or an
 * error message on failure.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

internal class DeleteOralAssessmentTask(
    private val session: AppSession,
    private val report: HopuOralAssessmentDTO,
    private val onChanged: () -> Unit,
    private val assessmentDetail: MutableState<HopuOralAssessmentDTO?>,
    private val currentPatient: MutableState<HopuPatientDTO>,
    private val finish: (String?) -> Unit,
) {
    suspend fun run() {
        runCatching {
            session.api.deleteOralAssessment(report.id)
            // Cleared only after the delete call returns; if that call throws, the detail state
            // keeps the report.
            assessmentDetail.value = null
            runCatching { session.api.patient(currentPatient.value.id) }
                .onSuccess { currentPatient.value = it }
            onChanged()
        }.onSuccess {
            finish(null)
        }.onFailure { error ->
            finish(error.message ?: "删除评估报告失败，请稍后重试")
        }
    }
}
