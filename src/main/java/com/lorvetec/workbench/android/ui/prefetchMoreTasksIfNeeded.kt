/*
 * A paging gate, meant to run as the list reaches a given row index. It reads the refresh,
 * has-more and loading-more flags from their state holders. If the gate passes, it forwards the
 * query parameters and every paging state holder to loadMoreTasks, which receives the scope and
 * session. The function returns nothing.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.api.HopuTaskStatusCountsDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

// Requests the next task page when the shown index calls for a prefetch and no refresh is running.
internal fun prefetchMoreTasksIfNeeded(index: Int,
                                       displayRows: List<HopuTaskDTO>,
                                       isRefreshingTasksState: MutableState<Boolean>,
                                       hasMoreTasksState: MutableState<Boolean>,
                                       isLoadingMoreTasksState: MutableState<Boolean>,
                                       taskQueryKey: String,
                                       scope: CoroutineScope,
                                       loadingState: MutableState<Boolean>,
                                       nextTaskOffsetState: MutableIntState,
                                       taskLoadErrorState: MutableState<String?>,
                                       session: AppSession,
                                       requestOwner: String,
                                       taskView: String,
                                       effectiveCategory: String?,
                                       taskVisitStatus: String?,
                                       effectiveKeyword: String?,
                                       journeyDueRange: Pair<String?, String?>?,
                                       assistOn: Boolean,
                                       taskPageSize: Int,
                                       activeTaskQueryKeyState: MutableState<String>,
                                       rowsState: MutableState<List<HopuTaskDTO>>,
                                       taskTotalState: MutableIntState,
                                       taskStatusCountsState: MutableState<HopuTaskStatusCountsDTO?>) {
    // The refresh check comes first and short-circuits the gate, so shouldPrefetchListPage is not
    // evaluated at all during a refresh. itemCount is the size of displayRows, not of rowsState.
    // index and displayRows are used only by this check and are never forwarded.
    if (isRefreshingTasks(isRefreshingTasksState) || !shouldPrefetchListPage(
            index = index,
            itemCount = displayRows.size,
            hasMore = hasMoreTasks(hasMoreTasksState),
            isLoading = isLoadingMoreTasks(isLoadingMoreTasksState)
        )
    ) return
    // The arguments are positional, so their order must match the parameters of loadMoreTasks.
    // Several share a type and would compile even if swapped: the four Boolean states, the String?
    // filters and the two MutableIntState holders. Both taskQueryKey and activeTaskQueryKeyState
    // are passed along.
    loadMoreTasks(
        taskQueryKey,
        scope,
        hasMoreTasksState,
        loadingState,
        isRefreshingTasksState,
        isLoadingMoreTasksState,
        nextTaskOffsetState,
        taskLoadErrorState,
        session,
        requestOwner,
        taskView,
        effectiveCategory,
        taskVisitStatus,
        effectiveKeyword,
        journeyDueRange,
        assistOn,
        taskPageSize,
        activeTaskQueryKeyState,
        rowsState,
        taskTotalState,
        taskStatusCountsState
    )
}
