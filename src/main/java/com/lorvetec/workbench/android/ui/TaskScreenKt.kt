/*
 * Submits visit and consultation task completions from a screen, launching network work on a
 * caller-given coroutine scope and writing results back into Compose state holders shared with the
 * UI. Both functions use a working flag around in-flight requests. On success they clear dialog
 * and selection state and bump a refresh counter so observers reload. The recording path may first
 * defer to a consultant picker. It then completes the task on the server and either queues the
 * recording for upload or submits it directly. For parallel consultations it polls until the
 * server reports the task done.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.audio.RecordingUploadScheduler
import com.lorvetec.workbench.android.audio.RecordingUploadStore
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

private fun submitParallelCheckin(
    scope: CoroutineScope,
    consultantDecisionWorking: MutableState<Boolean>,
    session: AppSession,
    consultantDecisionTask: MutableState<HopuTaskDTO?>,
    consultantDecisionIsParallelCheckin: MutableState<Boolean>,
    selectedConsultantId: MutableState<String>,
    refresh: MutableIntState,
    visitTaskActionError: MutableState<String?>,
    task: HopuTaskDTO,
    consultantUserId: String,
) {
    // Ignores repeat taps while a request runs; the flag is set before launching so a second call
    // returns early.
    if (consultantDecisionWorking.value) return
    consultantDecisionWorking.value = true
    scope.launch {
        runCatching {
            session.api.completeGrowthTask(task.id, consultantUserId = consultantUserId)
        }.onSuccess {
            consultantDecisionTask.value = null
            consultantDecisionIsParallelCheckin.value = false
            selectedConsultantId.value = ""
            refresh.intValue += 1
        }.onFailure { error ->
            val conflictMessage = visitTaskConflictMessage(error)
            if (conflictMessage != null) {
                // The task was already handled elsewhere: close the dialog and reload.
                consultantDecisionTask.value = null
                consultantDecisionIsParallelCheckin.value = false
                selectedConsultantId.value = ""
                visitTaskActionError.value = conflictMessage
                refresh.intValue += 1
            } else {
                // Non-conflict failures keep the dialog open for a retry; a null or blank error
                // message falls back to the fixed text.
                visitTaskActionError.value =
                    error.message?.takeIf { it.isNotBlank() } ?: "咨询负责人分配失败，请稍后重试"
            }
        }
        // Cleared after both branches, since runCatching keeps the failure from escaping the
        // coroutine.
        consultantDecisionWorking.value = false
    }
}

internal fun submitRecordingTask(
    scope: CoroutineScope,
    pendingConsultantRecording: MutableState<PendingConsultantRecordingDecision?>,
    selectedConsultantId: MutableState<String>,
    consultantDecisionTask: MutableState<HopuTaskDTO?>,
    consultantDecisionWorking: MutableState<Boolean>,
    session: AppSession,
    context: Context,
    visitTaskActionError: MutableState<String?>,
    selected: MutableState<HopuTaskDTO?>,
    recordingTask: MutableState<HopuTaskDTO?>,
    refresh: MutableIntState,
    task: HopuTaskDTO,
    recordingPath: String,
    decision: String?,
    result: String?,
    consultantUserId: String? = null,
    onFinished: () -> Unit = {},
) {
    val consultationDecision = decision.toConsultationDecision()
    // Entering a consultation without a chosen consultant first asks the user to pick one.
    if (consultationDecision == "enter" && consultantUserId.isNullOrBlank() && task.consultantSelectionRequired) {
        pendingConsultantRecording.value = PendingConsultantRecordingDecision(task, recordingPath, decision, result)
        presentConsultantDecision(selectedConsultantId, consultantDecisionTask, task)
        // Called even when deferring so the caller can release its own busy state; the stored
        // decision is replayed once a consultant is picked.
        onFinished()
        return
    }
    // The flag is raised only when a consultant id is supplied, but it is cleared unconditionally
    // at the end.
    if (!consultantUserId.isNullOrBlank()) {
        consultantDecisionWorking.value = true
    }
    scope.launch {
        runCatching {
            // Parallel consultations skip the direct completion call; the upload path below
            // completes them instead.
            if (!task.isParallelConsultation) {
                session.api.completeGrowthTask(task.id, consultationDecision, consultantUserId)
            }
        }.mapCatching {
            if (RecordingUploadStore(context).requestVisitTaskSubmission(task.id, "", decision, result)) {
                RecordingUploadScheduler.enqueue(context)
                // Parallel consultations are completed by the upload, so wait for the server to report it.
                if (task.isParallelConsultation) {
                    // Polls once a second for up to 120 seconds, so about 120 status checks at
                    // most; a timeout yields null, which fails the check below.
                    val taskCompleted = withTimeoutOrNull(120_000L) {
                        while (!isDoneTask(session.api.task(task.id))) {
                            delay(1_000L)
                        }
                        true
                    }
                    check(taskCompleted == true) { "录音仍在上传处理中，任务状态尚未同步，请稍后查看" }
                }
            } else {
                // A blank recordingId falls back to recordingDbId, and a blank one of those counts
                // as absent.
                val recordingId = task.recordingId?.takeIf { it.isNotBlank() }
                    ?: task.recordingDbId?.takeIf { it.isNotBlank() }
                if (recordingId != null) {
                    session.api.submitVisitFlowTaskRecording(
                        task.id,
                        "",
                        task.recordingDurationSeconds ?: 0,
                        task.recordingRecordedAt ?: "",
                        decision = decision,
                        result = result,
                        recordingId = recordingId,
                    )
                } else {
                    // With neither a queue entry nor a recording id, a parallel consultation fails
                    // here. Other tasks were already completed above, so they only get a notice in
                    // the error state.
                    check(!task.isParallelConsultation) { "任务已完成，录音将在录音管理继续上传；未找到本次任务关联队列" }
                    visitTaskActionError.value = "任务已完成，录音将在录音管理继续上传；未找到本次任务关联队列"
                }
            }
        }.onSuccess {
            // Success closes every dialog and selection this flow touched.
            selected.value = null
            recordingTask.value = null
            consultantDecisionTask.value = null
            pendingConsultantRecording.value = null
            selectedConsultantId.value = ""
            refresh.intValue += 1
        }.onFailure { error ->
            visitTaskActionError.value = error.message ?: "完成任务失败"
        }
        consultantDecisionWorking.value = false
        onFinished()
    }
}
