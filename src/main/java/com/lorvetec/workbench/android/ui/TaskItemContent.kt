/*
 * Renders one row of the task list: it takes the task at the given index, starts a check for
 * loading more tasks, works out panoramic sync and reuse flags, and passes a TaskCard a set of
 * click-handler objects. The class holds no decisions of its own beyond this wiring. It receives
 * screen-level MutableState holders, the session and a coroutine scope when it is built, and gives
 * each handler only the holders that handler needs. Because every handler gets the same holder
 * objects the screen reads, a write from any click shows up across the screen. invoke must run
 * inside a composition, because it starts a LaunchedEffect and calls TaskCard.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.api.HopuTaskStatusCountsDTO
import com.lorvetec.workbench.android.audio.ReliableRecordingQueue
import com.lorvetec.workbench.android.audio.canAbandonParallelConsultation
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * Every MutableState and MutableIntState parameter is a holder object passed by reference, so
 * reads and writes go to the screen's own state. items supplies the row task, while displayRows
 * only feeds the paging check. The plain String, Int and Boolean filter values are fixed when the
 * instance is built, so a new instance is needed to pick up changed filters.
 */
internal class TaskItemContent(
    private val items: List<HopuTaskDTO>,
    private val displayRows: List<HopuTaskDTO>,
    private val hasMoreTasksState: MutableState<Boolean>,
    private val isRefreshingTasksState: MutableState<Boolean>,
    private val isLoadingMoreTasksState: MutableState<Boolean>,
    private val taskQueryKey: String,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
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
    private val panoramicTaskState: MutableState<HopuTaskDTO?>,
    private val panoramicTaskPreviewState: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    private val fullMouthEnabledState: MutableState<Boolean>,
    private val switchboardQueue: ReliableRecordingQueue,
    private val consultationDecisionSubmittingTaskIdState: MutableState<String?>,
    private val submittingPanoramicSelectionTaskIdState: MutableState<String?>,
    private val fullMouthReportTaskState: MutableState<HopuTaskDTO?>,
    private val fullMouthConfirmTaskState: MutableState<HopuTaskDTO?>,
    private val selectedState: MutableState<HopuTaskDTO?>,
    private val aiIgnoringTaskState: MutableState<HopuTaskDTO?>,
    private val ignoringTaskState: MutableState<HopuTaskDTO?>,
    private val confirmingVisitTaskState: MutableState<HopuTaskDTO?>,
    private val confirmingVisitTaskActionState: MutableState<VisitTaskAction?>,
    private val visitTaskReasonState: MutableState<String>,
    private val visitTaskActionErrorState: MutableState<String?>,
    private val panoramicTaskChooserOpenState: MutableState<Boolean>,
    private val panoramicBusyNoticeState: MutableState<PanoramicBusyNotice?>,
    private val pendingPanoramicConsultationTaskState: MutableState<HopuTaskDTO?>,
    private val selectedConsultantIdState: MutableState<String>,
    private val consultantDecisionTaskState: MutableState<HopuTaskDTO?>,
    private val panoramicReturnToDetailState: MutableState<Boolean>,
    private val refreshState: MutableIntState,
    private val recordingTaskState: MutableState<HopuTaskDTO?>,
    private val aiCompletingTaskState: MutableState<HopuTaskDTO?>,
    private val completionFeedbackModeState: MutableState<TaskCompletionFeedbackMode>,
    private val completionFeedbackTextState: MutableState<String>,
    private val completingTaskState: MutableState<HopuTaskDTO?>,
    private val parallelAbandonTaskState: MutableState<HopuTaskDTO?>,
    private val parallelAbandonReasonState: MutableState<String>,
    private val consultantDecisionWorkingState: MutableState<Boolean>,
    private val selectedTabState: MutableState<TaskTab>,
    private val parallelTransferTaskState: MutableState<HopuTaskDTO?>,
    private val completionDetailTaskState: MutableState<HopuTaskDTO?>,
    private val intraoralCaptureTaskState: MutableState<HopuTaskDTO?>,
    private val checkoutWecomTaskState: MutableState<HopuTaskDTO?>,
) {
    // The operator lets an instance be called as content(itemScope, index). index must be a valid
    // position in items.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException. The same index also goes to the
        // paging check, which compares it against displayRows, a separate list.
        val item = items[index]
        // The keys restart the effect when the row index, the displayRows size or the hasMore flag
        // changes. For example, once a page is appended and displayRows grows from 20 to 40, a row
        // that is already composed runs the check again with the new size. If none of the keys
        // change across a recomposition, the running effect is kept and not launched again.
        LaunchedEffect(index, displayRows.size, hasMoreTasksState.value) {
            // Whether to fetch is decided inside prefetchMoreTasksIfNeeded. This call only
            // supplies the current filters (view, category, visit status, keyword, due range,
            // assist flag and page size) and every holder that function may update: loading and
            // refresh flags, offset, rows, total, status counts, error and the active query key.
            prefetchMoreTasksIfNeeded(
                index,
                displayRows,
                isRefreshingTasksState,
                hasMoreTasksState,
                isLoadingMoreTasksState,
                taskQueryKey,
                scope,
                loadingState,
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
        }
        // visitFlowId can be null. Both panoramic lookups below are keyed on it, so a task without
        // a flow gets no sync label and cannot reuse candidates.
        val flowId = item.visitFlowId
        // This value is non-null only when three things hold: the session has a job for this flow,
        // that job's terminal flag is false, and isPanoramicCaptureTask accepts the task. For
        // example, a job whose terminal flag is true gives null, so no sync label is shown even on
        // a capture task.
        val panoramicSync = flowId?.let { session.panoramicJobsByFlowId[it] }
            ?.takeUnless { it.terminal }
            ?.takeIf { isPanoramicCaptureTask(item) }
        // Reuse needs the rule check, a non-null flow id and at least one candidate from either of
        // two sources. The first source is the preview now held in panoramicTaskPreviewState,
        // counted only when panoramicTaskState holds this same task id. The second is the
        // session's preview cached under this flow. An empty or missing candidate list counts as
        // none, since "== true" turns a null chain into false.
        val canReusePanoramic = canReusePanoramicCandidateSelection(item) &&
            item.visitFlowId != null &&
            (
                (
                    (panoramicTaskState.value?.id == item.id) &&
                        panoramicTaskPreviewState.value?.candidates?.isNotEmpty() == true
                    ) ||
                    session.panoramicCandidatePreviewsByFlowId[item.visitFlowId].let { preview ->
                        preview?.candidates?.isNotEmpty() == true
                    }
            )
        // Each handler is built with this row's item, so a click acts on this row's task. The
        // handlers are built again on every recomposition. actionSubmitting combines the
        // consultation and panoramic submitting ids with the session for this item. The abandon
        // flag joins two inputs: whether the task's actions include "abandon", and the phase of
        // this task's switchboard snapshot, which is null when the queue has no snapshot for the
        // task.
        TaskCard(
            task = item,
            panoramicSyncLabel = when {
                // With no active sync job, the label is null and the card shows no sync text.
                panoramicSync == null -> null
                // Only the stage "analyzing" gets the analyzing label. Every other stage of a job
                // that is not terminal shows the syncing label.
                panoramicSync.stage == "analyzing" -> "分析中"
                else -> "同步中"
            },
            canReusePanoramicCandidate = canReusePanoramic,
            canUploadFullMouthIntraoral = fullMouthEnabledState.value &&
                item.fullMouthIntraoralUploadAvailable &&
                !item.visitFlowId.isNullOrBlank(),
            fullMouthEnabled = fullMouthEnabledState.value,
            onReportFullMouthIntraoral = FullMouthTaskClick(
                task = item,
                fullMouthReportTaskState = fullMouthReportTaskState,
                fullMouthConfirmTaskState = fullMouthConfirmTaskState,
                selectedState = selectedState,
            ),
            onIgnoreAi = IgnoreTaskClick(
                task = item,
                aiIgnoringTaskState = aiIgnoringTaskState,
                ignoringTaskState = ignoringTaskState,
            ),
            onConfirmVisit = PrimaryTaskActionClick(
                task = item,
                confirmingVisitTaskState = confirmingVisitTaskState,
                confirmingVisitTaskActionState = confirmingVisitTaskActionState,
                visitTaskReasonState = visitTaskReasonState,
                session = session,
                scope = scope,
                visitTaskActionErrorState = visitTaskActionErrorState,
                panoramicTaskState = panoramicTaskState,
                panoramicTaskPreviewState = panoramicTaskPreviewState,
                panoramicTaskChooserOpenState = panoramicTaskChooserOpenState,
                panoramicBusyNoticeState = panoramicBusyNoticeState,
                pendingPanoramicConsultationTaskState = pendingPanoramicConsultationTaskState,
                selectedConsultantIdState = selectedConsultantIdState,
                consultantDecisionTaskState = consultantDecisionTaskState,
                panoramicReturnToDetailState = panoramicReturnToDetailState,
                refreshState = refreshState,
                recordingTaskState = recordingTaskState,
                aiCompletingTaskState = aiCompletingTaskState,
                completionFeedbackModeState = completionFeedbackModeState,
                completionFeedbackTextState = completionFeedbackTextState,
                completingTaskState = completingTaskState,
                selectedState = selectedState,
            ),
            onParallelAbandonParent = SecondaryTaskActionClick(
                task = item,
                parallelAbandonTaskState = parallelAbandonTaskState,
                parallelAbandonReasonState = parallelAbandonReasonState,
                confirmingVisitTaskState = confirmingVisitTaskState,
                confirmingVisitTaskActionState = confirmingVisitTaskActionState,
                visitTaskReasonState = visitTaskReasonState,
                aiIgnoringTaskState = aiIgnoringTaskState,
                ignoringTaskState = ignoringTaskState,
            ),
            onConfirmConsultantSelection = ConsultationDecisionSubmit(
                task = item,
                scope = scope,
                selectedConsultantId = selectedConsultantIdState,
                consultantDecisionTask = consultantDecisionTaskState,
                consultationDecisionSubmittingTaskId = consultationDecisionSubmittingTaskIdState,
                consultantDecisionWorking = consultantDecisionWorkingState,
                session = session,
                selected = selectedState,
                selectedTab = selectedTabState,
                refresh = refreshState,
                visitTaskActionError = visitTaskActionErrorState,
            ),
            onDeclineConsultantSelection = SkipConsultationDecision(
                task = item,
                scope = scope,
                selectedConsultantId = selectedConsultantIdState,
                consultantDecisionTask = consultantDecisionTaskState,
                consultationDecisionSubmittingTaskId = consultationDecisionSubmittingTaskIdState,
                consultantDecisionWorking = consultantDecisionWorkingState,
                session = session,
                selected = selectedState,
                selectedTab = selectedTabState,
                refresh = refreshState,
                visitTaskActionError = visitTaskActionErrorState,
            ),
            onShowAiHistory = ParallelTransferTaskClick(
                task = item,
                parallelTransferTaskState = parallelTransferTaskState,
            ),
            onShowCompletionDetail = CompletionDetailTaskClick(
                task = item,
                completionDetailTaskState = completionDetailTaskState,
            ),
            onStartIntraoralCapture = IntraoralCaptureTaskClick(
                task = item,
                intraoralCaptureTaskState = intraoralCaptureTaskState,
            ),
            onMarkVisitReason = SkipIntraoralVisitClick(
                task = item,
                confirmingVisitTaskState = confirmingVisitTaskState,
                confirmingVisitTaskActionState = confirmingVisitTaskActionState,
                visitTaskReasonState = visitTaskReasonState,
            ),
            onCheckoutWecom = CheckoutWecomTaskClick(
                task = item,
                checkoutWecomTaskState = checkoutWecomTaskState,
            ),
            actionSubmitting = tasksScreenIsTaskActionSubmitting(
                consultationDecisionSubmittingTaskIdState,
                session,
                submittingPanoramicSelectionTaskIdState,
                item,
            ),
            canAbandonParallelConsultation = canAbandonParallelConsultation(
                item.actions.contains("abandon"),
                tasksScreenSwitchboardSnapshotFor(switchboardQueue, item)?.phase,
            ),
        )
    }
}
