/*
 * Checks whether the task list should fetch its next page and, if so, starts loading it through
 * loadMoreTasks. Its shape, a suspend function taking a CoroutineScope, fits a Compose effect
 * body. Plain values such as index, switchboardRows, the filters and taskQueryKey are fixed when
 * the object is built. The MutableState holders are read and written live, so even an older
 * instance sees the current loading flags.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.api.HopuTaskStatusCountsDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

internal class LoadMoreTasksEffect(
    private val index: Int,
    private val switchboardRows: List<HopuTaskDTO>,
    private val isRefreshingTasks: androidx.compose.runtime.MutableState<Boolean>,
    private val hasMoreTasks: androidx.compose.runtime.MutableState<Boolean>,
    private val isLoadingMoreTasks: androidx.compose.runtime.MutableState<Boolean>,
    private val taskQueryKey: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val nextTaskOffset: androidx.compose.runtime.MutableIntState,
    private val taskLoadError: androidx.compose.runtime.MutableState<String?>,
    private val session: AppSession,
    private val requestOwner: String,
    private val taskView: String,
    private val effectiveCategory: String,
    private val taskVisitStatus: String,
    private val effectiveKeyword: String?,
    private val journeyDueRange: Pair<String, String>?,
    private val assistOn: Boolean,
    private val taskPageSize: Int,
    private val activeTaskQueryKey: androidx.compose.runtime.MutableState<String?>,
    private val rows: androidx.compose.runtime.MutableState<List<HopuTaskDTO>>,
    private val taskTotal: androidx.compose.runtime.MutableIntState,
    private val taskStatusCounts: androidx.compose.runtime.MutableState<HopuTaskStatusCountsDTO?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(effectScope: CoroutineScope) {
            // Two gates must pass. No full refresh may be running, and shouldPrefetchListPage must
            // judge from the last visible index, the row count, hasMoreTasks and
            // isLoadingMoreTasks that a prefetch is due. If either gate fails, invoking does
            // nothing.
            if (
                !isRefreshingTasks.value &&
                shouldPrefetchListPage(
                    lastVisibleIndex = index,
                    totalItems = switchboardRows.size,
                    hasMore = hasMoreTasks.value,
                    isLoadingMore = isLoadingMoreTasks.value,
                )
            ) {
                // The fetch is given the captured scope, not effectScope. taskQueryKey goes in as
                // requestKey beside the live activeTaskQueryKey, so loadMoreTasks gets both the
                // key this check was built for and the one now active.
                loadMoreTasks(
                    requestKey = taskQueryKey,
                    scope = scope,
                    hasMoreTasks = hasMoreTasks,
                    loading = loading,
                    isRefreshingTasks = isRefreshingTasks,
                    isLoadingMoreTasks = isLoadingMoreTasks,
                    nextTaskOffset = nextTaskOffset,
                    taskLoadError = taskLoadError,
                    session = session,
                    requestOwner = requestOwner,
                    taskView = taskView,
                    effectiveCategory = effectiveCategory,
                    taskVisitStatus = taskVisitStatus,
                    effectiveKeyword = effectiveKeyword,
                    journeyDueRange = journeyDueRange,
                    assistOn = assistOn,
                    taskPageSize = taskPageSize,
                    activeTaskQueryKey = activeTaskQueryKey,
                    rows = rows,
                    taskTotal = taskTotal,
                    taskStatusCounts = taskStatusCounts,
                )
            }
    }
}
