/*
 * Asks the API to generate the report for one assessment by id; success stores the returned
 * assessment as selected, clears the action message and bumps refresh, while failure hands finish
 * the exception message or a fixed fallback.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun assessmentsScreenGenerateReport(
    session: AppSession,
    report: HopuOralAssessmentDTO,
    finish: (String?) -> Unit,
    selected: MutableState<HopuOralAssessmentDTO?>,
    assessmentActionMessage: MutableState<String?>,
    refresh: MutableIntState,
) {
    runCatching { session.api.generateOralAssessment(report.id) }
        .onSuccess {
            selected.value = it
            assessmentActionMessage.value = null
            refresh.intValue = refresh.intValue + 1
            // finish runs only after the state updates above, with null meaning success.
            finish(null)
        }
        .onFailure { finish(it.message ?: "评估报告生成失败，请稍后重试") }
}
