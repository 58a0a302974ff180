/*
 * Packs one task together with the session, a coroutine scope and about twenty Compose state
 * holders into a no-argument function. That lets the whole bundle be handed to anything that
 * expects `() -> Unit`. Each invoke forwards everything to beginPrimaryTaskAction, which decides
 * what the primary action does. The object holds references to the holders rather than copies of
 * their values, so the callee sees whatever the states contain at click time.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

/**
 * Most parameters share the type `MutableState<HopuTaskDTO?>`, so passing the wrong holder still
 * compiles. Check each argument at construction by its name. selectedState is the only optional
 * parameter and defaults to null when a caller leaves it out.
 */
internal class PrimaryTaskActionClick(
    private val task: HopuTaskDTO,
    private val confirmingVisitTaskState: MutableState<HopuTaskDTO?>,
    private val confirmingVisitTaskActionState: MutableState<VisitTaskAction?>,
    private val visitTaskReasonState: MutableState<String>,
    private val session: AppSession,
    private val scope: CoroutineScope,
    private val visitTaskActionErrorState: MutableState<String?>,
    private val panoramicTaskState: MutableState<HopuTaskDTO?>,
    private val panoramicTaskPreviewState: MutableState<HopuPanoramicCandidatePreviewDTO?>,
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
    private val selectedState: MutableState<HopuTaskDTO?>? = null,
) : () -> Unit {
    /**
     * Nothing here reads or writes a state, and no coroutine is started. session and scope are
     * only passed along.
     */
    override fun invoke() {
        // Named arguments keep this call correct even if the order differs from the callee's
        // parameter list. Renaming a parameter of beginPrimaryTaskAction breaks compilation here.
        // A null selectedState is passed on as null.
        beginPrimaryTaskAction(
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
            task = task,
            selectedState = selectedState,
        )
    }
}
