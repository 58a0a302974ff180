/*
 * Runs one confirmed visit-task action through the session API and mirrors the outcome into
 * Compose state owned by the caller. Each action makes its API call inside one runCatching block,
 * and some also rewrite the matching entries in the rows list right away. After that, a single
 * success or failure branch decides whether to close the confirmation state, show an error, open
 * the consultant decision, or bump the refresh counter. The caller must set confirmingVisitTask,
 * confirmingVisitTaskAction and visitTaskReason first, because every path except a plain failure
 * clears them.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiException
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * Every parameter is caller-held state that this function reads or writes in place. Many are used
 * only to forward to beginPanoramicSync.
 */
internal suspend fun runVisitTaskAction(
    action: VisitTaskAction,
    task: HopuTaskDTO,
    visitTaskReason: MutableState<String>,
    session: AppSession,
    rows: MutableState<List<HopuTaskDTO>>,
    scope: CoroutineScope,
    visitTaskActionError: MutableState<String?>,
    panoramicTask: MutableState<HopuTaskDTO?>,
    panoramicTaskPreview: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    panoramicTaskChooserOpen: MutableState<Boolean>,
    panoramicBusyNotice: MutableState<PanoramicBusyNotice?>,
    confirmingVisitTask: MutableState<HopuTaskDTO?>,
    confirmingVisitTaskAction: MutableState<VisitTaskAction?>,
    pendingPanoramicConsultationTask: MutableState<HopuTaskDTO?>,
    selectedConsultantId: MutableState<String>,
    consultantDecisionTask: MutableState<HopuTaskDTO?>,
    panoramicReturnToDetail: MutableState<Boolean>,
    refresh: MutableIntState,
    consultantDecisionIsParallelCheckin: MutableState<Boolean>,
) {
    // Any exception thrown inside, including those from error(), ends up in the failure branch
    // below instead of escaping to the caller.
    val result = runCatching {
        // Trimmed once up front, but only RefusePanoramic reads it.
        val reason = visitTaskReason.value.trim()
        when (action) {
            VisitTaskAction.Checkin -> {
                val completed = session.api.completeGrowthTask(task.id)
                // Swaps in the task returned by the server but forces its status fields to done,
                // so the row shows as finished before the refresh reloads the list.
                rows.value = rows.value.map { row -> if (row.id == task.id) completed.copy(statusLabel = "已完成", status = "done", statusKey = "done", statusTone = "done", statusReason = "患者已签到，就诊流程已推进。") else row }
            }
            VisitTaskAction.CancelCheckin -> {
                session.api.skipGrowthTask(task.id)
                // With a visit flow, every row in that flow is dropped; with none, only this row.
                // For example, cancelling A when A and B share flow f1 and C has f2 leaves only C.
                rows.value =
                    if (task.visitFlowId.isNullOrBlank()) {
                        rows.value.filterNot { it.id == task.id }
                    } else {
                        rows.value.filterNot { it.visitFlowId == task.visitFlowId }
                    }
            }
            VisitTaskAction.SyncPanoramic -> {
                // Delegates all panoramic handling, passing true as the last argument. If it
                // returns without throwing, the success branch still clears the confirmation and
                // bumps refresh.
                beginPanoramicSync(
                    session,
                    scope,
                    visitTaskActionError,
                    panoramicTask,
                    panoramicTaskPreview,
                    panoramicTaskChooserOpen,
                    panoramicBusyNotice,
                    confirmingVisitTask,
                    confirmingVisitTaskAction,
                    visitTaskReason,
                    pendingPanoramicConsultationTask,
                    selectedConsultantId,
                    consultantDecisionTask,
                    panoramicReturnToDetail,
                    refresh,
                    task,
                    true,
                )
            }
            VisitTaskAction.RefusePanoramic -> {
                val visitFlowId = task.visitFlowId
                // The server call is skipped when there is no flow id, but the row below is still
                // rewritten locally.
                if (!visitFlowId.isNullOrBlank()) {
                    session.api.refuseVisitFlowFullMouth(visitFlowId, reason)
                }
                rows.value = rows.value.map { row ->
                    when {
                        // Checks the acted-on task's pending consultation id, not the row's. When
                        // that id is set, this branch wins over the plain done branch and flags
                        // that a consultant choice is needed.
                        row.id == task.id && !task.pendingConsultationTaskId.isNullOrBlank() ->
                            row.copy(
                                statusLabel = "待选择咨询",
                                status = "awaiting_consultation_decision",
                                statusTone = "today",
                                statusKey = "awaiting_consultation_decision",
                                statusReason = "患者放弃拍摄全景片，请选择进入咨询或跳过咨询。",
                                consultantSelectionRequired = true,
                            )
                        // Without a pending consultation, the refusal closes the row and puts the
                        // trimmed reason into its status text.
                        row.id == task.id ->
                            row.copy(
                                statusLabel = "已跳过",
                                status = "done",
                                statusTone = "done",
                                statusKey = "done",
                                statusReason = "患者放弃拍摄全景片，原因：$reason",
                            )
                        else -> row
                    }
                }
            }
            VisitTaskAction.ClosePanoramic -> {
                val visitFlowId = task.visitFlowId
                // error() throws IllegalStateException, and its non-blank message later becomes
                // the visible error. The check also lets the compiler treat visitFlowId as
                // non-null below.
                if (visitFlowId.isNullOrBlank()) {
                    error("未找到就诊流程，无法结束全景处理")
                }
                // Leaves rows untouched and relies on the refresh bump to show the new state.
                session.api.closeVisitFlowFullMouth(visitFlowId)
            }
            VisitTaskAction.SkipIntraoral -> {
                val visitFlowId = task.visitFlowId
                if (visitFlowId.isNullOrBlank()) {
                    error("未找到就诊流程，无法放弃拍摄口内照")
                }
                session.api.skipChairsideIntraoral(visitFlowId)
            }
            VisitTaskAction.CheckoutDeparture -> {
                // Uses the same local status override as Checkin, with the departure wording.
                val completed = session.api.completeGrowthTask(task.id)
                rows.value = rows.value.map { row ->
                    if (row.id == task.id) {
                        completed.copy(
                            statusLabel = "已完成",
                            status = "done",
                            statusTone = "done",
                            statusKey = "done",
                            statusReason = "已完成本次工作，并已进行下次预约沟通。",
                        )
                    } else {
                        row
                    }
                }
            }
        }
    }
    // Closes the confirmation, clears the reason and increments refresh so that observers reload
    // the list.
    if (result.isSuccess) {
        confirmingVisitTask.value = null
        confirmingVisitTaskAction.value = null
        visitTaskReason.value = ""
        refresh.intValue = refresh.intValue + 1
    } else {
        val error = result.exceptionOrNull()
        // Worked out before the branches, but the consultant check below takes precedence over it.
        val conflict = visitTaskConflictMessage(error)
        // The server asks for a consultant choice before the check-in can go through.
        if (action == VisitTaskAction.Checkin && (error as? HopuApiException)?.code == "CONSULTANT_SELECTION_REQUIRED") {
            confirmingVisitTask.value = null
            confirmingVisitTaskAction.value = null
            visitTaskReason.value = ""
            // Set before presenting so that the decision flow knows it came from a check-in.
            consultantDecisionIsParallelCheckin.value = true
            presentConsultantDecision(selectedConsultantId, consultantDecisionTask, task)
        } else if (conflict != null) {
            confirmingVisitTask.value = null
            confirmingVisitTaskAction.value = null
            visitTaskReason.value = ""
            visitTaskActionError.value = conflict
            refresh.intValue = refresh.intValue + 1
        } else {
            // The confirmation state is kept here so the user can retry. The exception's message
            // is shown, and a per-action default is used only when that message is null or blank.
            visitTaskActionError.value =
                error?.message.orEmpty().ifBlank {
                    when (action) {
                        VisitTaskAction.RefusePanoramic -> "放弃拍摄提交失败，请稍后重试"
                        VisitTaskAction.ClosePanoramic -> "结束全景处理失败，请稍后重试"
                        VisitTaskAction.SkipIntraoral -> "放弃拍摄口内照失败，请稍后重试"
                        else -> "就诊任务更新失败，请稍后重试"
                    }
                }
        }
    }
}
