/*
 * Reloads the report list from its first page by passing the current filters and list states to
 * refreshAssessmentReportRows with a page size of 10. It makes the same call with the same
 * arguments as reloadReportPage.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession

/**
 * The loading flag goes in here, while loadMoreReports takes isLoadingMoreReports, so a full
 * refresh and an append each drive their own progress indicator.
 */
suspend fun refreshFirstReportPage(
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
    // The list is rebuilt from the current keyword, site, gender, progress, dentition stage and
    // date range values, and rows, reportTotalCount and hasMoreReports are written back. Keep the
    // page size of 10 in step with loadMoreReports.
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
