/*
 * Fetches the full detail for one report and stores it as the selected assessment, then clears the
 * marker that flags which report is still loading.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession

suspend fun loadDetailIntoSelection(
    report: HopuOralAssessmentDTO,
    session: AppSession,
    assessmentActionMessage: MutableState<String>,
    selected: MutableState<HopuOralAssessmentDTO>,
    spotlightLoadingReportId: MutableState<String?>,
) {
    selected.value = loadAssessmentDetail(
        session = session,
        assessmentActionMessage = assessmentActionMessage,
        report = report,
    )
    // This runs only after loadAssessmentDetail returns, so if that call throws, the loading
    // marker keeps its report id.
    spotlightLoadingReportId.value = null
}
