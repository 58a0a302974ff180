package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * What a task is, read from its kind (the visit-flow node or the task type the server sends) and
 * its status. Each predicate stands both as `f(task)` and `task.f()`, the two forms its callers use.
 */
internal fun isVisitCheckinTask(task: HopuTaskDTO): Boolean = task.kind == "frontdesk_checkin"
internal fun isPanoramicCaptureTask(task: HopuTaskDTO): Boolean = task.kind == "panoramic_capture"
internal fun isCheckoutDepartureTask(task: HopuTaskDTO): Boolean = task.kind == "checkout_departure"
/**
 * A visit step recorded from its task: the recording dialog opens (a parallel consultation records in the switchboard).
 */
internal fun isVisitRecordingTask(task: HopuTaskDTO): Boolean =
    task.kind == "visit_recording" || (task.actions.contains("record") && !task.isParallelConsultation)
internal fun isRecordingClaimTask(task: HopuTaskDTO): Boolean = task.kind == "recording_claim"
internal fun isFullMouthConfirmTask(task: HopuTaskDTO): Boolean = task.kind == "full_mouth_confirm"

/** Done, skipped and ignored tasks are finished; so is anything the server lists as completed. */
internal fun isDoneTask(task: HopuTaskDTO): Boolean =
    task.status in setOf("done", "completed", "skipped", "ignored") || task.completedAt != null

@JvmName("isVisitCheckinTaskExt") internal fun HopuTaskDTO.isVisitCheckinTask(): Boolean = isVisitCheckinTask(this)
@JvmName(
    "isPanoramicCaptureTaskExt"
) internal fun HopuTaskDTO.isPanoramicCaptureTask(): Boolean = isPanoramicCaptureTask(this)
@JvmName(
    "isCheckoutDepartureTaskExt"
) internal fun HopuTaskDTO.isCheckoutDepartureTask(): Boolean = isCheckoutDepartureTask(this)
@JvmName(
    "isVisitRecordingTaskExt"
) internal fun HopuTaskDTO.isVisitRecordingTask(): Boolean = isVisitRecordingTask(this)
@JvmName(
    "isRecordingClaimTaskExt"
) internal fun HopuTaskDTO.isRecordingClaimTask(): Boolean = isRecordingClaimTask(this)
@JvmName("isDoneTaskExt") internal fun HopuTaskDTO.isDoneTask(): Boolean = isDoneTask(this)
@JvmName("isAiTaskOf") internal fun isAiTask(task: HopuTaskDTO): Boolean = task.isAiTask()

/** The candidate chooser may reopen only while the panoramic track waits for a selection. */
internal fun canReusePanoramicCandidateSelection(task: HopuTaskDTO): Boolean =
    isPanoramicCaptureTask(task) && task.panoramicTrackStage == "awaiting_selection"

/** After a sync the follow-up is closed; before any sync the patient refuses instead. */
internal fun canClosePanoramicFollowup(task: HopuTaskDTO): Boolean = task.actions.contains("close")

internal fun canShowIgnoreAction(task: HopuTaskDTO): Boolean = !isDoneTask(task) && task.actions.contains("ignore")

internal fun isPanoramicOperationInFlight(
    session: AppSession,
    submittingPanoramicSelectionTaskId: MutableState<String?>,
    task: HopuTaskDTO,
): Boolean = submittingPanoramicSelectionTaskId.value == task.id ||
    session.activePanoramicCandidateOperation?.taskId == task.id ||
    task.visitFlowId?.let { flowId -> session.panoramicJobsByFlowId[flowId]?.terminal == false } == true

/** The visit status wins over the plain task status. */
internal fun effectiveTaskStatus(task: HopuTaskDTO): String = task.visitStatus ?: task.statusKey ?: task.status

internal fun needsCaptureFollowup(task: HopuTaskDTO): Boolean =
    isPanoramicCaptureTask(task) && task.panoramicTrackStage == "capture_followup"

/** The category's Chinese name, the value TaskCategoryFilter compares. */
internal fun taskCategoryText(task: HopuTaskDTO): String = when (task.category) {
    "visit_task" -> "就诊任务"
    "follow_up" -> "客户跟进"
    "full_mouth" -> "全口"
    "recording_bind" -> "录音绑定"
    "system_config" -> "系统配置"
    else -> task.category.orEmpty()
}

/** The due day in Asia/Shanghai; a date-only value is taken as it is, unreadable text gives null. */
internal fun HopuTaskDTO.dueDateOrNull(): LocalDate? {
    val raw = (dueAt ?: deadlineAt)?.trim().orEmpty().ifEmpty { return null }
    val zone = ZoneId.of("Asia/Shanghai")
    return runCatching { Instant.parse(raw).atZone(zone).toLocalDate() }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).atZoneSameInstant(zone).toLocalDate() }.getOrNull()
        ?: runCatching { LocalDate.parse(raw.take(10)) }.getOrNull()
}

/** The label VisitTaskStatusText shows: the server's label, else one from the status. */
internal fun statusText(task: HopuTaskDTO): String = task.statusLabel?.takeIf { it.isNotBlank() }
    ?: task.statusText?.takeIf { it.isNotBlank() }
    ?: when (effectiveTaskStatus(task)) {
        "in_progress" -> "进行中"
        "waiting" -> "等待中"
        "awaiting_consultation_decision" -> "待选择咨询"
        "done", "completed" -> "已完成"
        "skipped" -> "已跳过"
        "ignored" -> "已忽略"
        else -> "待处理"
    }
