/*
 * Refreshes the assessment list with the screen's current filters (keyword, site, gender,
 * progress, dentition stage and date range) by handing the holder objects, not copies of their
 * values, to refreshAssessmentReportRows together with the row, total, has-more, loading and
 * message holders it shares with the screen.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun assessmentsScreenReload2(
    rows: MutableState<List<HopuOralAssessmentDTO>>,
    loading: MutableState<Boolean>,
    session: AppSession,
    keyword: MutableState<String>,
    filterSiteId: MutableState<String>,
    filterGender: MutableState<String>,
    filterProgress: MutableState<String>,
    filterDentitionStage: MutableState<String>,
    dateFrom: MutableState<String>,
    dateTo: MutableState<String>,
    reportTotalCount: MutableIntState,
    hasMoreReports: MutableState<Boolean>,
    assessmentActionMessage: MutableState<String?>,
) {
    // The page size comes from rows.value as it stands before the call: 0 or 7 loaded rows give
    // 10, while 40 loaded rows give 40.
    refreshAssessmentReportRows(
        loading = loading,
        session = session,
        keyword = keyword,
        filterSiteId = filterSiteId,
        filterGender = filterGender,
        filterProgress = filterProgress,
        filterDentitionStage = filterDentitionStage,
        dateFrom = dateFrom,
        dateTo = dateTo,
        rows = rows,
        reportTotalCount = reportTotalCount,
        hasMoreReports = hasMoreReports,
        assessmentActionMessage = assessmentActionMessage,
        // Reload at least as many rows as are currently shown.
        pageSize = maxOf(10, rows.value.size),
    )
}
