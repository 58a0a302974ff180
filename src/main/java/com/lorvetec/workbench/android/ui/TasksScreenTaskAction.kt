/*
 * Turns a tap on a task into the next step that fits its kind. It tests the task's kind predicates
 * in a fixed order and acts on the first one that matches. Most branches only write screen state,
 * recording which task is being confirmed, recorded, AI-completed or completed, and then clear the
 * selection. The panoramic branch hands off to the session's candidate loader, and the
 * recording-claim branch launches a coroutine to submit the claim. The class holds no state of its
 * own beyond what it captured.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Action callback for a task in TasksScreen: opens the dialog or flow
 * that matches the task's kind.
 */
internal class TasksScreenTaskAction(
    private val task: HopuTaskDTO,
    private val scope: CoroutineScope,
    private val confirmingVisitTask: MutableState<HopuTaskDTO?>,
    private val confirmingVisitTaskAction: MutableState<VisitTaskAction?>,
    private val visitTaskReason: MutableState<String>,
    private val selected: MutableState<HopuTaskDTO?>,
    private val session: AppSession,
    private val visitTaskActionError: MutableState<String?>,
    private val panoramicTask: MutableState<HopuTaskDTO?>,
    private val panoramicTaskPreview: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    private val panoramicTaskChooserOpen: MutableState<Boolean>,
    private val panoramicBusyNotice: MutableState<PanoramicBusyNotice?>,
    private val panoramicReturnToDetail: MutableState<Boolean>,
    private val refresh: MutableIntState,
    private val recordingTask: MutableState<HopuTaskDTO?>,
    private val claimRecording: MutableState<HopuRecordingDTO?>,
    private val claimRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
    private val claimTranscriptSegments: MutableState<List<HopuTranscriptSegmentDTO>>,
    private val aiCompletingTask: MutableState<HopuTaskDTO?>,
    private val completionFeedbackMode: MutableState<TaskCompletionFeedbackMode?>,
    private val completionFeedbackText: MutableState<String>,
    private val completingTask: MutableState<HopuTaskDTO?>,
) : () -> Unit {
    override fun invoke() {
        // Predicates are checked top to bottom, so a task matching several kinds takes the
        // earliest branch, and reordering the branches changes behaviour.
        when {
            task.isVisitCheckinTask() -> {
                confirmingVisitTask.setConfirmingVisitTask(task)
                confirmingVisitTaskAction.setConfirmingVisitTaskAction(VisitTaskAction.Checkin)
                // The reason is reset to empty so that text from an earlier confirmation does not
                // carry over into this one.
                visitTaskReason.setVisitTaskReason("")
                // Selection is cleared in each branch that sets dialog state directly. The claim
                // branch instead passes selected to submitRecordingClaim, and the panoramic branch
                // does not touch it.
                selected.setSelected(null)
            }
            task.isPanoramicCaptureTask() -> {
                // This passes forceRefresh = false, the only argument that differs from
                // TasksScreenRetryPanoramic.
                session.loadPanoramicCandidatesForTask(
                    scope = scope,
                    actionError = visitTaskActionError,
                    panoramicTask = panoramicTask,
                    panoramicTaskPreview = panoramicTaskPreview,
                    panoramicTaskChooserOpen = panoramicTaskChooserOpen,
                    panoramicBusyNotice = panoramicBusyNotice,
                    panoramicReturnToDetail = panoramicReturnToDetail,
                    refresh = refresh,
                    task = task,
                    forceRefresh = false,
                )
            }
            task.isCheckoutDepartureTask() -> {
                confirmingVisitTask.setConfirmingVisitTask(task)
                // This uses the same confirmation fields as check-in, differing only in the
                // CheckoutDeparture action value.
                confirmingVisitTaskAction.setConfirmingVisitTaskAction(VisitTaskAction.CheckoutDeparture)
                visitTaskReason.setVisitTaskReason("")
                selected.setSelected(null)
            }
            task.isVisitRecordingTask() -> {
                recordingTask.setRecordingTask(task)
                selected.setSelected(null)
            }
            // A claim task whose recordingId is null, empty or whitespace fails this guard and
            // falls through to the later branches, ending in the AI or generic completion path.
            task.isRecordingClaimTask() && !task.recordingId.isNullOrBlank() -> {
                // submitRecordingClaim is a suspend call, so it runs in a coroutine on the
                // supplied scope, and invoke returns before the submission finishes.
                scope.launch {
                    submitRecordingClaim(
                        session = session,
                        task = task,
                        claimRecording = claimRecording,
                        claimRecordingImpacts = claimRecordingImpacts,
                        claimTranscriptSegments = claimTranscriptSegments,
                        selected = selected,
                    )
                }
            }
            task.isAiTask() -> {
                aiCompletingTask.setAiCompletingTask(task)
                selected.setSelected(null)
            }
            else -> {
                // Mode and text are reset before completingTask is set, so the generic completion
                // dialog starts in Text mode with empty feedback instead of leftovers from an
                // earlier task.
                completionFeedbackMode.setCompletionFeedbackMode(TaskCompletionFeedbackMode.Text)
                completionFeedbackText.setCompletionFeedbackText("")
                completingTask.setCompletingTask(task)
                selected.setSelected(null)
            }
        }
    }
}
