/*
 * Deletes one assessment report by id. On success it clears the selection and action message and
 * bumps the refresh counter, and finish receives null. On failure finish receives an error text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession

private suspend fun deleteAssessmentReport(
    session: AppSession,
    report: HopuOralAssessmentDTO,
    finish: (String?) -> Unit,
    selected: MutableState<HopuOralAssessmentDTO?>,
    assessmentActionMessage: MutableState<String?>,
    refresh: MutableIntState,
) {
    runCatching { session.api.deleteOralAssessment(report.id) }
        .onSuccess {
            selected.value = null
            assessmentActionMessage.value = null
            refresh.intValue += 1
            finish(null)
        }
        .onFailure {
            // Uses a fixed Chinese fallback when the exception carries no message.
            finish(it.message ?: "删除评估报告失败，请稍后重试")
        }
}
