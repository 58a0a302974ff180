/*
 * Completes a visit task as a callback, using a shared completing-task id as a one-at-a-time
 * guard. On invoke it claims that id for the task and picks an action key from the task's kind and
 * visit flow version. It then passes everything to submitRecordingTask with a
 * ClearCompletingTaskAction as onFinished, so the id is released only when that callback runs.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.audio.RecordingSwitchboardKind
import com.lorvetec.workbench.android.session.AppSession

internal class CompleteVisitTaskAction(
    private val task: HopuTaskDTO,
    private val switchboardCompletingTaskId: androidx.compose.runtime.MutableState<String?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val pendingConsultantRecording: androidx.compose.runtime.MutableState<PendingConsultantRecordingDecision?>,
    private val selectedConsultantId: androidx.compose.runtime.MutableState<String>,
    private val consultantDecisionTask: androidx.compose.runtime.MutableState<HopuTaskDTO?>,
    private val consultantDecisionWorking: androidx.compose.runtime.MutableState<Boolean>,
    private val session: AppSession,
    private val context: android.content.Context,
    private val visitTaskActionError: androidx.compose.runtime.MutableState<String?>,
    private val selected: androidx.compose.runtime.MutableState<HopuTaskDTO?>,
    private val recordingTask: androidx.compose.runtime.MutableState<HopuTaskDTO?>,
    private val refresh: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    override fun invoke() {
                // Any non-null id blocks the whole action, not just repeats of the same task:
                // while task A is completing, invoking this for task B does nothing.
                if (readCompletingTaskId(switchboardCompletingTaskId) == null) {
                    // The id is claimed before submitting, so a second tap that arrives before
                    // submitRecordingTask returns already sees it set.
                    writeCompletingTaskId(switchboardCompletingTaskId, task.id)
                    // Doctor tasks on the legacy visit flow complete through the checkout step.
                    val requestedActionKey =
                        if (switchboardTaskKindOf(task) == RecordingSwitchboardKind.DOCTOR && task.visitFlowVersion == "legacy") {
                            "checkout_departure"
                        } else {
                            // Every other case sends no key, for example a doctor task whose visit
                            // flow version is anything other than legacy.
                            null
                        }
                    // onFinished receives the same holder claimed above, and until it is invoked
                    // every CompleteVisitTaskAction sharing that holder stays blocked.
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
                        decision = requestedActionKey,
                        result = null,
                        onFinished = ClearCompletingTaskAction(switchboardCompletingTaskId),
                    )
                }
    }
}
