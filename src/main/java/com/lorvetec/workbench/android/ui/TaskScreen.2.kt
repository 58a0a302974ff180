package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiException
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.api.HopuTaskStatusCountsDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun loadMoreTasks(
    requestedQueryKey: String,
    scope: CoroutineScope,
    hasMoreTasks: MutableState<Boolean>,
    isInitialLoading: MutableState<Boolean>,
    isTasksLoading: MutableState<Boolean>,
    isLoadingMoreTasks: MutableState<Boolean>,
    nextTaskOffset: MutableIntState,
    taskLoadError: MutableState<String?>,
    session: AppSession,
    requestOwner: String,
    taskView: String,
    effectiveCategory: String,
    taskVisitStatus: String,
    effectiveKeyword: String,
    journeyDueRange: Pair<String, String>?,
    assistOn: Boolean,
    taskPageSize: Int,
    activeTaskQueryKey: MutableState<String>,
    rows: MutableState<List<HopuTaskDTO>>,
    taskTotal: MutableIntState,
    taskStatusCounts: MutableState<HopuTaskStatusCountsDTO?>
) {
    // Only one page request runs at a time, and none runs during an initial or full load.
    if (!hasMoreTasks.value || isInitialLoading.value || isTasksLoading.value || isLoadingMoreTasks.value) return
    // The offset is read before launching, so the request uses the value from call time.
    val requestedOffset = nextTaskOffset.intValue
    isLoadingMoreTasks.value = true
    taskLoadError.value = null
    scope.launch {
        val result = runCatching {
            session.api.tasks(
                requestOwner.takeIf { it.isNotBlank() },
                taskView,
                effectiveCategory,
                taskVisitStatus,
                null,
                effectiveKeyword,
                journeyDueRange?.first,
                journeyDueRange?.second,
                assistOn,
                taskPageSize,
                requestedOffset,
            )
        }
        // Results for a query that is no longer active are dropped.
        result.onSuccess { response ->
            if (activeTaskQueryKey.value != requestedQueryKey) return@onSuccess
            val pageRows = response.items
                .filter { it.kind != "voiceprint" }
                .filter { !it.taskStatus.equals("skipped", ignoreCase = true) }
                .filter { !it.status.equals("skipped", ignoreCase = true) }
            // distinctBy keeps the first copy, so rows repeated across overlapping pages are not
            // shown twice.
            rows.value = (rows.value + pageRows).distinctBy { it.id }
            taskTotal.intValue = response.total
            response.statusCounts?.let { taskStatusCounts.value = it }
            // Advances by the unfiltered item count, not pageRows, so dropped rows are never
            // fetched again. Example: offset 20 with 20 items, 3 of them voiceprint, gives next
            // offset 40.
            nextTaskOffset.intValue = response.offset + response.items.size
            // An empty page also ends paging, even if total claims more rows, so a short server
            // result cannot cause endless requests.
            hasMoreTasks.value = nextTaskOffset.intValue < response.total && response.items.isNotEmpty()
        }
        result.exceptionOrNull()?.let {
            if (activeTaskQueryKey.value != requestedQueryKey) return@let
            taskLoadError.value = "更多待办加载失败，点此重试"
        }
        // A stale request leaves isLoadingMoreTasks untouched, so it never changes the newer
        // query's loading state.
        if (activeTaskQueryKey.value != requestedQueryKey) return@launch
        isLoadingMoreTasks.value = false
    }
}

private fun presentConsultantDecision(
    selectedConsultantId: MutableState<String>,
    consultantDecisionTask: MutableState<HopuTaskDTO?>,
    dto: HopuTaskDTO
) {
    selectedConsultantId.value = ""
    consultantDecisionTask.value = dto
}

private fun submitConsultationDecision(
    scope: CoroutineScope,
    selectedConsultantId: MutableState<String>,
    consultantDecisionTask: MutableState<HopuTaskDTO?>,
    consultationDecisionSubmittingTaskId: MutableState<String?>,
    consultantDecisionWorking: MutableState<Boolean>,
    session: AppSession,
    selectedTask: MutableState<HopuTaskDTO?>,
    selectedTab: MutableState<TaskTab>,
    refresh: MutableIntState,
    visitTaskActionError: MutableState<String?>,
    dto: HopuTaskDTO,
    decision: String,
    consultantUserId: String? = null
) {
    // Entering without a consultant, when one is required, opens the picker instead of submitting.
    if (decision == "enter" && consultantUserId.isNullOrBlank() && dto.consultantSelectionRequired) {
        presentConsultantDecision(selectedConsultantId, consultantDecisionTask, dto)
        return
    }
    // Only one decision is submitted at a time, across all tasks.
    if (consultationDecisionSubmittingTaskId.value != null) return
    consultationDecisionSubmittingTaskId.value = dto.id
    if (!consultantUserId.isNullOrBlank()) consultantDecisionWorking.value = true
    scope.launch {
        runCatching {
            session.api.completeGrowthTask(
                dto.id,
                decision,
                consultantUserId
            )
        }.onSuccess {
            selectedTask.value = null
            selectedTab.value = TaskTab.Today
            consultantDecisionTask.value = null
            selectedConsultantId.value = ""
            refresh.intValue++
        }.onFailure {
            val message = it.message.orEmpty().ifBlank { "就诊任务更新失败，请稍后重试" }
            val conflictMessage = visitTaskConflictMessage(it)
            // The server may still require a selection, so the picker is shown again.
            if (decision == "enter" && (it as? HopuApiException)?.code == "CONSULTANT_SELECTION_REQUIRED") {
                presentConsultantDecision(selectedConsultantId, consultantDecisionTask, dto)
            } else {
                // A conflict closes the picker and refreshes the list. Other errors keep it open.
                if (conflictMessage != null) {
                    consultantDecisionTask.value = null
                    selectedConsultantId.value = ""
                    visitTaskActionError.value = conflictMessage
                    refresh.intValue++
                } else {
                    visitTaskActionError.value = message
                }
            }
        }
        // Reached after both success and failure, since runCatching catches the error.
        consultationDecisionSubmittingTaskId.value = null
        consultantDecisionWorking.value = false
    }
}
