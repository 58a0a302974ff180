/*
 * Decides, for one row index of the visit flow list, whether another page is due. If so, it hands
 * the list's shared paging, filter, error and count states to loadMoreVisitFlows.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

// Starts loading the next page once the row at index gets close to the end of the loaded rows.
internal class VisitFlowPrefetch(
    private val index: Int,
    private val rows: MutableState<List<HopuVisitFlowDTO>>,
    private val hasMoreFlows: MutableState<Boolean>,
    private val isLoadingMoreFlows: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val dateText: MutableState<String>,
    private val statusFilter: MutableState<VisitFlowStatusFilterAndroid>,
    private val session: AppSession,
    private val flowLoadError: MutableState<String?>,
    private val flowTotalCount: MutableIntState,
    private val flowMetricTotalCount: MutableIntState,
    private val flowInProgressCount: MutableIntState,
    private val flowCompletedCount: MutableIntState,
    private val flowCancelledCount: MutableIntState,
) {
    suspend operator fun invoke() {
        // The row count and both flags are read on each call rather than captured at construction,
        // so the check uses the paging state as it stands when invoked.
        if (shouldPrefetchListPage(
                index,
                readRows(rows).size,
                readHasMoreFlows(hasMoreFlows),
                readIsLoadingMoreFlows(isLoadingMoreFlows),
            )) {
            // The same state objects the screen owns are passed through unchanged, so any rows,
            // error text or counts the loader writes appear wherever those states are read, and
            // dateText and statusFilter give it the current query.
            loadMoreVisitFlows(
                scope = scope,
                isLoadingMoreFlows = isLoadingMoreFlows,
                hasMoreFlows = hasMoreFlows,
                dateText = dateText,
                statusFilter = statusFilter,
                session = session,
                rows = rows,
                flowLoadError = flowLoadError,
                flowTotalCount = flowTotalCount,
                flowMetricTotalCount = flowMetricTotalCount,
                flowInProgressCount = flowInProgressCount,
                flowCompletedCount = flowCompletedCount,
                flowCancelledCount = flowCancelledCount,
            )
        }
    }
}
