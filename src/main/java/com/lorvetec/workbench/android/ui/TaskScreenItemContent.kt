/*
 * Builds one row of a lazy task list. It reads the task at the given index and asks the queue for
 * that task's recording snapshot. That snapshot, together with the shared starting and completing
 * ids, becomes the row state handed to SwitchboardRow. Every user action on the row is delegated
 * to a separate action object, which receives the same screen-level mutable states this class
 * holds. Status text comes from switchboardMessages when an entry exists for the task id, and
 * otherwise from the row state.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.audio.RecordingSwitchboardKind
import com.lorvetec.workbench.android.audio.ReliableRecordingQueue
import com.lorvetec.workbench.android.audio.SwitchboardFlowStage
import com.lorvetec.workbench.android.audio.doctorTaskRequiresConsultationDecision
import com.lorvetec.workbench.android.audio.parallelRecordingRowState
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

/**
 * Receives references to the caller's states and map rather than copies. Any write made through
 * them by one row's action objects therefore lands in the same MutableState and SnapshotStateMap
 * instances, and is seen by every row and by the caller on the next recomposition.
 */
internal class TaskScreenItemContent(
    private val items: List<HopuTaskDTO>,
    private val switchboardMessages: SnapshotStateMap<String, String>,
    private val switchboardShowsKindTag: Boolean,
    private val scope: CoroutineScope,
    private val session: AppSession,
    private val switchboardQueue: ReliableRecordingQueue,
    private val switchboardStartingTaskId: MutableState<String?>,
    private val switchboardCompletingTaskId: MutableState<String?>,
    private val switchboardAudioLevel: MutableFloatState,
    private val context: Context,
    private val switchboardPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val switchboardAlertMessage: MutableState<String?>,
    private val switchboardPendingPermissionTask: MutableState<HopuTaskDTO?>,
    private val pendingConsultantRecording: MutableState<PendingConsultantRecordingDecision?>,
    private val selectedConsultantId: MutableState<String>,
    private val consultantDecisionTask: MutableState<HopuTaskDTO?>,
    private val consultantDecisionWorking: MutableState<Boolean>,
    private val visitTaskActionError: MutableState<String?>,
    private val selected: MutableState<HopuTaskDTO?>,
    private val recordingTask: MutableState<HopuTaskDTO?>,
    private val refresh: MutableIntState,
    private val parallelAbandonTask: MutableState<HopuTaskDTO?>,
    private val parallelAbandonReason: MutableState<String>,
) {
    /**
     * Called once per list position, with the itemScope supplied by the list. The start, pause,
     * resume and three visit-completion actions are constructed anew on every recomposition, while
     * onStop is remembered. onComplete, onEnterConsultation and onSkipConsultation receive an
     * identical set of arguments and differ only in the action class used.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or the lookup throws IndexOutOfBoundsException, so
        // the item count given to the list must match items.
        val dto = items[index]
        // One snapshot per composition is shared by the row state and the resume and stop handlers.
        val switchboardSnapshot = tasksScreenSwitchboardSnapshotFor(switchboardQueue, dto)
        // Only the task whose id matches the shared starting or completing id shows as busy.
        val rowState = parallelRecordingRowState(
            snapshot = switchboardSnapshot,
            isStarting = switchboardStartingTaskId.value == dto.id,
            isCompleting = switchboardCompletingTaskId.value == dto.id,
        )
        // kind drives two outputs. With switchboardShowsKindTag false the tag is null whatever the
        // kind; with it true, a DOCTOR task gets the first label and any other kind the second.
        // Because && short-circuits, the decision check and the mapping of visitFlowStages into
        // SwitchboardFlowStage values run only for DOCTOR tasks. A message stored under dto.id in
        // switchboardMessages takes precedence over the text switchboardStateMessage derives from
        // rowState.
        val kind = switchboardTaskKindOf(dto)
        // The kind pill shows only when both kinds are listed; the consultation decision needs a
        // DOCTOR task whose flow still calls for one.
        SwitchboardRow(
            task = dto,
            state = rowState,
            audioLevel = switchboardAudioLevel.floatValue,
            message = switchboardMessages[dto.id] ?: switchboardStateMessage(rowState),
            kindTag = if (switchboardShowsKindTag) (if (kind == RecordingSwitchboardKind.DOCTOR) "诊疗" else "咨询")
                else null,
            requiresConsultationDecision = kind == RecordingSwitchboardKind.DOCTOR &&
                doctorTaskRequiresConsultationDecision(
                    visitFlowVersion = dto.visitFlowVersion,
                    pendingConsultationTaskId = dto.pendingConsultationTaskId,
                    stages = dto.visitFlowStages.map { SwitchboardFlowStage(nodeKey = it.nodeKey, status = it.status) },
                ),
            onStart = SwitchboardStartAction(
                dto,
                switchboardQueue,
                context,
                switchboardMessages,
                switchboardPermissionLauncher,
                switchboardStartingTaskId,
                switchboardCompletingTaskId,
                switchboardAlertMessage,
                switchboardPendingPermissionTask,
                session,
            ),
            onPause = SwitchboardPauseAction(
                dto,
                switchboardQueue,
                switchboardMessages,
                context,
                switchboardStartingTaskId,
            ),
            onResume = SwitchboardResumeAction(
                switchboardSnapshot,
                dto,
                switchboardMessages,
                switchboardStartingTaskId,
                switchboardQueue,
                context,
            ),
            // Kept across recompositions; rebuilt only when the snapshot changes.
            onStop = remember(switchboardSnapshot) {
                // The stop action captures the snapshot, so keying remember on it gives the row a
                // fresh handler whenever the queue reports a new snapshot, instead of one still
                // bound to an outdated snapshot. Its other arguments are stable references and
                // need no key.
                SwitchboardStopAction(switchboardSnapshot, context, switchboardStartingTaskId, switchboardMessages)
            },
            onComplete = CompleteVisitTaskAction(
                dto,
                switchboardCompletingTaskId,
                scope,
                pendingConsultantRecording,
                selectedConsultantId,
                consultantDecisionTask,
                consultantDecisionWorking,
                session,
                context,
                visitTaskActionError,
                selected,
                recordingTask,
                refresh,
            ),
            onEnterConsultation = SwitchboardConsultationAction(
                dto,
                switchboardCompletingTaskId,
                scope,
                pendingConsultantRecording,
                selectedConsultantId,
                consultantDecisionTask,
                consultantDecisionWorking,
                session,
                context,
                visitTaskActionError,
                selected,
                recordingTask,
                refresh,
            ),
            onSkipConsultation = SwitchboardCheckoutAction(
                dto,
                switchboardCompletingTaskId,
                scope,
                pendingConsultantRecording,
                selectedConsultantId,
                consultantDecisionTask,
                consultantDecisionWorking,
                session,
                context,
                visitTaskActionError,
                selected,
                recordingTask,
                refresh,
            ),
            canAbandon = dto.isParallelConsultation && dto.actions.contains("abandon"),
            onAbandon = {
                parallelAbandonReason.value = ""
                parallelAbandonTask.value = dto
            },
        )
    }
}
