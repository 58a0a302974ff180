/*
 * Submits a chosen full-mouth candidate for a visit flow and updates panoramic UI state from the
 * outcome. On success the returned sync job is stored and marked queued in the session, the flow's
 * candidates are cleared, chooser and preview state is reset, and a refresh is triggered. On
 * failure an error message is set.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPanoramicCandidateDTO
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuPanoramicSyncJobDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun panoramicSelectionSync(
    session: AppSession,
    flowId: String,
    candidate: HopuPanoramicCandidateDTO,
    preview: HopuPanoramicCandidatePreviewDTO,
    panoramicSyncJob: MutableState<HopuPanoramicSyncJobDTO?>,
    panoramicTaskPreview: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    panoramicTask: MutableState<HopuTaskDTO?>,
    panoramicTaskChooserOpen: MutableState<Boolean>,
    panoramicNextBatchLoading: MutableState<Boolean>,
    panoramicReturnToDetail: MutableState<Boolean>,
    selectedTask: MutableState<HopuTaskDTO?>,
    refreshCount: MutableIntState,
    visitTaskActionError: MutableState<String?>,
    submittingPanoramicSelectionTaskId: MutableState<String?>,
) {
    // The finally block clears the submitting marker whether the sync succeeds, fails or the
    // coroutine is cancelled.
    try {
        runCatching {
            session.api.syncVisitFlowFullMouth(
                flowId,
                candidate,
                preview.targetDate,
            )
        }.onSuccess { syncJob ->
            panoramicSyncJob.value = syncJob
            session.markPanoramicQueued(syncJob)
            session.clearPanoramicCandidates(flowId)
            panoramicTaskPreview.value = null
            panoramicTask.value = null
            panoramicTaskChooserOpen.value = false
            panoramicNextBatchLoading.value = false
            // The selected task is kept only when returning to the detail view.
            if (!panoramicReturnToDetail.value) {
                selectedTask.value = null
            }
            refreshCount.intValue += 1
            // Track refresh errors are swallowed, so they cannot turn a completed sync into the
            // failure path.
            runCatching { session.refreshPanoramicTrack(flowId) }
        }.onFailure { error ->
            visitTaskActionError.value = error.message?.takeIf { it.isNotBlank() }
                ?: "\u5168\u666f\u7247\u540c\u6b65\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"
        }
    } finally {
        submittingPanoramicSelectionTaskId.value = null
    }
}
