/*
 * Reloads the assessment report list by forwarding every filter, paging and status holder to
 * refreshAssessmentReportRows; the MutableState objects themselves are passed rather than their
 * values, so the callee sees the current filters and holds the same row, total, has-more, loading
 * and message state the screen reads.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun assessmentsScreenReload(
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
    // pageSize is read from rows before the call starts: with 3 rows shown it asks for 10, with 25
    // rows it asks for 25, so a request is never below ten.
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
