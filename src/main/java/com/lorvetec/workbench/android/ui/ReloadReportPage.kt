/*
 * Reloads the report list from its first page with the current filters and a page size of 10. It
 * makes the same call, with the same arguments, as refreshFirstReportPage.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession

/**
 * It takes the same states as refreshFirstReportPage, so both entry points leave rows,
 * reportTotalCount and hasMoreReports in the same state for a later loadMoreReports call.
 */
suspend fun reloadReportPage(
    loading: MutableState<Boolean>,
    session: AppSession,
    keyword: MutableState<String>,
    filterSiteId: MutableState<String>,
    filterGender: MutableState<String>,
    filterProgress: MutableState<String>,
    filterDentitionStage: MutableState<String>,
    dateFrom: MutableState<String>,
    dateTo: MutableState<String>,
    rows: MutableState<List<HopuOralAssessmentDTO>>,
    reportTotalCount: MutableIntState,
    hasMoreReports: MutableState<Boolean>,
    assessmentActionMessage: MutableState<String?>,
) {
    // The full loading flag is used here rather than isLoadingMoreReports. The page size of 10
    // should match the one loadMoreReports appends with.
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
        pageSize = 10,
    )
}
