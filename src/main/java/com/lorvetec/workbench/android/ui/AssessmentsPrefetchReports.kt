/*
 * Decides from the shown row index, the loaded row count and the two paging flags whether more
 * reports are needed. If they are, it asks the load-more helper for the next page using the
 * current keyword, filters and date range. Every state holder is passed through so that the helper
 * can update the rows, the total count, the paging flags and the action message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession

// Loads the next page of reports once the shown row comes close to the end of the loaded list.
internal suspend fun prefetchAssessmentReports(
    index: Int,
    rows: MutableState<List<HopuOralAssessmentDTO>>,
    hasMoreReports: MutableState<Boolean>,
    isLoadingMoreReports: MutableState<Boolean>,
    session: AppSession,
    keyword: MutableState<String>,
    filterSiteId: MutableState<String>,
    filterGender: MutableState<String>,
    filterProgress: MutableState<String>,
    filterDentitionStage: MutableState<String>,
    dateFrom: MutableState<String>,
    dateTo: MutableState<String>,
    reportTotalCount: MutableIntState,
    assessmentActionMessage: MutableState<String?>,
) {
    // The flag values are read at call time, and the decision rule itself lives in
    // shouldPrefetchListPage.
    val shouldPrefetch = shouldPrefetchListPage(
        index,
        rows.value.size,
        hasMoreReports.value,
        isLoadingMoreReports.value,
    )
    // When no prefetch is needed, nothing is fetched and no state is touched.
    if (shouldPrefetch) {
        assessmentsScreenLoadMoreAssessmentReports(
            isLoadingMoreReports,
            hasMoreReports,
            session,
            keyword,
            filterSiteId,
            filterGender,
            filterProgress,
            filterDentitionStage,
            dateFrom,
            dateTo,
            rows,
            reportTotalCount,
            assessmentActionMessage,
            10,
        )
    }
}
