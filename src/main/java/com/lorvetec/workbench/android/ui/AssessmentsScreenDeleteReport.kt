/*
 * Deletes one oral assessment report through the session API as a suspend action, then writes the
 * outcome into shared Compose state: the busy flag is cleared on either path, success also resets
 * the pending report and message and bumps refresh, and failure sets an error text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal class AssessmentsScreenDeleteReport(
    private val report: HopuOralAssessmentDTO,
    private val pendingDeleteReport: MutableState<HopuOralAssessmentDTO?>,
    private val isDeletingReport: MutableState<Boolean>,
    private val assessmentActionMessage: MutableState<String?>,
    private val refresh: MutableIntState,
    private val deleteReportError: MutableState<String?>,
    private val session: AppSession
) : suspend () -> Unit {
    override suspend fun invoke() {
        runCatching { session.api.deleteOralAssessment(report.id) }
            .onSuccess {
                // Only success clears pendingDeleteReport, so after a failure the same report
                // stays pending.
                pendingDeleteReport.value = null
                isDeletingReport.value = false
                assessmentActionMessage.value = null
                refresh.intValue += 1
            }
            .onFailure {
                isDeletingReport.value = false
                // A null or blank exception message falls back to the fixed text, so the error is
                // never empty.
                deleteReportError.value = it.message?.takeIf(String::isNotBlank) ?: "删除评估报告失败，请稍后重试"
            }
    }
}
