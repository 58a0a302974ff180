/*
 * Renders the task list's pagination footer as a full-width outlined button whose click calls
 * loadMoreTasks. Every constructor argument is forwarded unchanged on each click. The query values
 * such as the category, keyword, due range and page size are fixed when the item is built. The
 * offset, rows, totals and flags are shared state holders that the rest of the screen also reads.
 * The button text follows isLoadingMoreTasksState.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.api.HopuTaskStatusCountsDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * Plain values like taskQueryKey and the filters are snapshots, so a changed query needs a new
 * instance. The state holders let each click see the current offset, rows and loading flags.
 */
internal class TaskScreenLoadMoreItem(
    private val taskQueryKey: String,
    private val scope: CoroutineScope,
    private val hasMoreTasksState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val isRefreshingTasksState: MutableState<Boolean>,
    private val isLoadingMoreTasksState: MutableState<Boolean>,
    private val nextTaskOffsetState: MutableIntState,
    private val taskLoadErrorState: MutableState<String?>,
    private val session: AppSession,
    private val requestOwner: String,
    private val taskView: String,
    private val effectiveCategory: String?,
    private val taskVisitStatus: String?,
    private val effectiveKeyword: String?,
    private val journeyDueRange: Pair<String?, String?>?,
    private val assistOn: Boolean,
    private val taskPageSize: Int,
    private val activeTaskQueryKeyState: MutableState<String>,
    private val rowsState: MutableState<List<HopuTaskDTO>>,
    private val taskTotalState: MutableIntState,
    private val taskStatusCountsState: MutableState<HopuTaskStatusCountsDTO?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The lambda reads the fields only when tapped, so the holders it forwards reflect the
        // screen at that moment, not at composition.
        OutlinedButton(
            onClick = {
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
                    taskStatusCountsState,
                )
            },
            modifier = Modifier.fillMaxWidth().testTag("task.pagination.loadMore"),
        ) {
            // Reading isLoadingMoreTasksState.value during composition subscribes this item to it.
            // The text shows the in-progress label while the flag is true and the prompt label
            // otherwise.
            val label = if (isLoadingMoreTasksState.value) "正在加载更多待办" else "继续下拉加载更多待办"
            Text(label)
        }
    }
}
