/*
 * Draws the load-more button at the foot of the task list; a click passes the current query values
 * and all paging state to loadMoreTasks. The class just holds what it is given: the mutable states
 * are references owned by the caller, so anything loadMoreTasks writes into them is visible to the
 * rest of the screen and triggers recomposition. The button label follows isLoadingMoreTasks.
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
 * The plain values, such as taskQueryKey, effectiveKeyword, journeyDueRange and taskPageSize, are
 * fixed when the item is built, so a changed filter needs a new instance. The MutableState and
 * MutableIntState fields are passed as holders, so the callee receives the holders themselves
 * rather than snapshots taken at construction.
 */
private class TaskPaginationItem(
    private val taskQueryKey: String,
    private val scope: CoroutineScope,
    private val hasMoreTasks: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val isRefreshingTasks: MutableState<Boolean>,
    private val isLoadingMoreTasks: MutableState<Boolean>,
    private val nextTaskOffset: MutableIntState,
    private val taskLoadError: MutableState<String?>,
    private val session: AppSession,
    private val requestOwner: String,
    private val taskView: String,
    private val effectiveCategory: String,
    private val taskVisitStatus: String,
    private val effectiveKeyword: String,
    private val journeyDueRange: Pair<String?, String?>,
    private val assistOn: Boolean,
    private val taskPageSize: Int,
    private val activeTaskQueryKey: MutableState<String?>,
    private val rows: MutableState<List<HopuTaskDTO>>,
    private val taskTotal: MutableIntState,
    private val taskStatusCounts: MutableState<HopuTaskStatusCountsDTO?>,
) {
    /**
     * This is an extension on LazyItemScope, so it can only be called inside a lazy list item
     * block; none of the scope's members are used here.
     */
    @Composable
    fun LazyItemScope.Content() {
                                 // The lambda passes rows under the parameter name tasks; every
                                 // other argument keeps its own name. Nothing here checks
                                 // hasMoreTasks, loading or isLoadingMoreTasks before making the
                                 // call, and the button has no enabled setting, so each click
                                 // reaches loadMoreTasks. The button spans the full width and
                                 // carries the task.pagination.loadMore test tag.
                                 OutlinedButton(
                                                      onClick = {
                                                                              loadMoreTasks(
                                                                                      taskQueryKey = taskQueryKey,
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
                                                                                      tasks = rows,
                                                                                      taskTotal = taskTotal,
                                                                                      taskStatusCounts = taskStatusCounts,
                                                                              )
                                                                      },
                                                      modifier = Modifier.fillMaxWidth().testTag("task.pagination.loadMore"),
                                              ) {
                                            // Reading isLoadingMoreTasks.value during composition
                                            // subscribes this Text to it, so the label switches
                                            // between the loading-more message and the
                                            // pull-to-load-more prompt whenever the flag changes.
                                            Text(
                                                          if (isLoadingMoreTasks.value) {
                                                                              "正在加载更多待办"
                                                                      } else {
                                                                              "继续下拉加载更多待办"
                                                                      },
                                                  )
                                      }
    }
}
