/*
 * Loads the next page of assessment reports by handing every filter, paging flag, row list and
 * message state to loadMoreAssessmentReports with a fixed page size of 10. The caller owns these
 * Compose states, so the list screen sees the results through the same objects it passed in.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession

/**
 * The states are passed rather than their values, so the shared helper reads the current filters
 * and writes the appended rows, total count and hasMoreReports flag straight into caller state.
 */
suspend fun loadMoreReports(
    isLoadingMoreReports: MutableState<Boolean>,
    hasMoreReports: MutableState<Boolean>,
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
    assessmentActionMessage: MutableState<String?>,
) {
    // The 10 here matches the page size used by refreshFirstReportPage and reloadReportPage, so
    // appended pages are the same size as the first page shown.
    loadMoreAssessmentReports(
        isLoadingMoreReports = isLoadingMoreReports,
        hasMoreReports = hasMoreReports,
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
        assessmentActionMessage = assessmentActionMessage,
        pageSize = 10,
    )
}
