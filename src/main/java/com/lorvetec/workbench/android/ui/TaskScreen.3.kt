package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiException
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession
import com.lorvetec.workbench.android.session.HopuPanoramicCandidateBeginOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts a panoramic candidate sync for a visit task, reusing a previous selection when possible
// and otherwise launching the sync in the given scope.
private fun beginPanoramicSync(
    session: AppSession,
    scope: CoroutineScope,
    visitTaskActionError: MutableState<String>,
    panoramicTask: MutableState<HopuTaskDTO?>,
    panoramicTaskPreview: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    panoramicTaskChooserOpen: MutableState<Boolean>,
    panoramicBusyNotice: MutableState<PanoramicBusyNotice>,
    pendingPanoramicSyncTask: MutableState<HopuTaskDTO>,
    visitTaskAction: MutableState<VisitTaskAction>,
    panoramicConsultantNotice: MutableState<String>,
    pendingPanoramicConsultationTask: MutableState<HopuTaskDTO>,
    selectedConsultantId: MutableState<String>,
    consultantDecisionTask: MutableState<HopuTaskDTO>,
    panoramicSyncing: MutableState<Boolean>,
    refreshCounter: MutableIntState,
    dto: HopuTaskDTO,
    force: Boolean = false,
    consultationDecision: String? = null,
    consultantUserId: String? = null
): Boolean {
    // A missing or blank visit flow id is reported as an action error, but the call still returns
    // true. The return is false only when another candidate operation is busy.
    val flowId = dto.visitFlowId?.takeIf { it.isNotBlank() }
        ?: run {
            setVisitTaskActionError(visitTaskActionError, "未找到就诊流程，无法同步全景片")
            return true
        }
    // The open chooser's preview is preferred when it belongs to this same task. Otherwise the
    // session's preview cached by flow id is used. A preview is reused only when the task allows
    // reuse and it has candidates.
    val existingPreview = when {
        panoramicTaskValue(panoramicTask)?.id == dto.id -> panoramicTaskPreviewValue(panoramicTaskPreview)
        else -> session.panoramicCandidatePreviewsByFlowId[flowId]
    }?.takeIf { canReusePanoramicCandidateSelection(dto) && it.candidates.isNotEmpty() }
    if (existingPreview != null) {
        setPanoramicTask(panoramicTask, dto)
        setPanoramicTaskPreview(panoramicTaskPreview, existingPreview)
        setPanoramicTaskChooserOpen(panoramicTaskChooserOpen, true)
        return true
    }
    // An operation already in progress blocks a new one, so the busy notice is shown instead.
    session.activePanoramicCandidateOperation?.let {
        showPanoramicBusy(panoramicBusyNotice, it, dto)
        return false
    }
    // Unless forced, tasks not at "awaiting_selection" are parked as the pending sync task with
    // the SyncPanoramic action, rather than syncing right away.
    if (!force && dto.panoramicTrackStage != "awaiting_selection") {
        setPendingPanoramicSyncTask(pendingPanoramicSyncTask, dto)
        setVisitTaskAction(visitTaskAction, VisitTaskAction.SyncPanoramic)
        setPanoramicConsultantNotice(panoramicConsultantNotice, "")
        return true
    }
    // Entering consultation without a consultant id, when the task requires one, shows the
    // consultant decision first.
    if (consultationDecision == "enter" && consultantUserId.isNullOrBlank() && dto.consultantSelectionRequired) {
        setPendingPanoramicConsultationTask(pendingPanoramicConsultationTask, dto)
        presentConsultantDecision(selectedConsultantId, consultantDecisionTask, dto)
        return true
    }
    when (val outcome = session.tryBeginCandidateOperation(dto.id, flowId, dto.patientName)) {
        is HopuPanoramicCandidateBeginOutcome.Busy -> {
            showPanoramicBusy(panoramicBusyNotice, outcome.operation, dto)
            return false
        }
        is HopuPanoramicCandidateBeginOutcome.Started -> {
            val operation = outcome.operation
            setPanoramicSyncing(panoramicSyncing, false)
            scope.launch {
                try {
                    runCatching {
                        // Tasks at "awaiting_selection" load existing candidates from the track.
                        // Other tasks start a sync, which yields no preview.
                        if (dto.panoramicTrackStage == "awaiting_selection") {
                            session.loadPanoramicCandidatesFromTrack(flowId)
                        } else {
                            session.initiatePanoramicSync(
                                flowId,
                                consultationDecision,
                                consultantUserId ?: dto.pendingConsultantUserId
                            ) {
                                setRefreshCounter(refreshCounter, refreshCounterValue(refreshCounter) + 1)
                            }
                            null
                        }
                    }.onSuccess { preview ->
                        when {
                            // A null preview comes only from the sync branch, so the chooser is
                            // cleared and the refresh counter bumped.
                            preview == null -> {
                                setPanoramicTask(panoramicTask, null)
                                setPanoramicTaskPreview(panoramicTaskPreview, null)
                                setPanoramicTaskChooserOpen(panoramicTaskChooserOpen, false)
                                setRefreshCounter(refreshCounter, refreshCounterValue(refreshCounter) + 1)
                            }
                            preview.candidates.isEmpty() -> setVisitTaskActionError(visitTaskActionError, "当天未找到符合要求的全景片")
                            isPanoramicTaskChooserOpen(panoramicTaskChooserOpen) -> {
                                // An already open chooser is updated only if it shows this same
                                // flow. A chooser for another visit is left as it is.
                                if (panoramicTaskValue(panoramicTask)?.visitFlowId == flowId) {
                                    setPanoramicTask(panoramicTask, dto)
                                    setPanoramicTaskPreview(panoramicTaskPreview, preview)
                                    setPanoramicTaskChooserOpen(panoramicTaskChooserOpen, true)
                                }
                            }
                            else -> {
                                setPanoramicTask(panoramicTask, dto)
                                setPanoramicTaskPreview(panoramicTaskPreview, preview)
                                setPanoramicTaskChooserOpen(panoramicTaskChooserOpen, true)
                            }
                        }
                    }.onFailure { failure ->
                        if (
                            consultationDecision == "enter" &&
                            (failure as? HopuApiException)?.code == "CONSULTANT_SELECTION_REQUIRED"
                        ) {
                            // CONSULTANT_SELECTION_REQUIRED on an "enter" decision leads to the
                            // consultant prompt instead of an error message.
                            session.finishCandidateOperation(operation.token)
                            setPendingPanoramicConsultationTask(pendingPanoramicConsultationTask, dto)
                            presentConsultantDecision(selectedConsultantId, consultantDecisionTask, dto)
                            return@onFailure
                        }
                        setVisitTaskActionError(visitTaskActionError, failure.message?.takeIf { it.isNotBlank() } ?: "全景片候选拉取失败，请稍后重试")
                    }
                } finally {
                    // The token is released on every exit, including failure and cancellation, so
                    // later calls are not reported busy.
                    session.finishCandidateOperation(operation.token)
                }
            }
            // This returns as soon as the work is launched, before any result arrives.
            return true
        }
    }
}
