/*
 * Starts a consultation submission for one task, guarded by the same shared id slot used to reject
 * taps while another submission is running.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * This is a zero-argument function object meant to serve as a click callback; apart from the guard
 * slot, each field is forwarded as-is to submitRecordingTask.
 */
internal class SwitchboardConsultationAction(
    private val task: HopuTaskDTO,
    private val switchboardCompletingTaskId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val pendingConsultantRecording: MutableState<PendingConsultantRecordingDecision?>,
    private val selectedConsultantId: MutableState<String>,
    private val consultantDecisionTask: MutableState<HopuTaskDTO?>,
    private val consultantDecisionWorking: MutableState<Boolean>,
    private val session: AppSession,
    private val context: Context,
    private val visitTaskActionError: MutableState<String?>,
    private val selected: MutableState<HopuTaskDTO?>,
    private val recordingTask: MutableState<HopuTaskDTO?>,
    private val refresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The check ignores which task holds the slot, so a submission for any task blocks this
        // one.
        if (switchboardCompletingTaskId.value != null) return
        // Setting the id first makes an immediate repeat tap hit the early return.
        switchboardCompletingTaskId.value = task.id
        // Only the decision value "consultation" sets this apart from the checkout action; the
        // slot is released solely through onFinished.
        submitRecordingTask(
            scope = scope,
            pendingConsultantRecording = pendingConsultantRecording,
            selectedConsultantId = selectedConsultantId,
            consultantDecisionTask = consultantDecisionTask,
            consultantDecisionWorking = consultantDecisionWorking,
            session = session,
            context = context,
            visitTaskActionError = visitTaskActionError,
            selected = selected,
            recordingTask = recordingTask,
            refresh = refresh,
            task = task,
            recordingPath = "",
            decision = "consultation",
            result = "",
            onFinished = {
                switchboardCompletingTaskId.value = null
            },
        )
    }
}
