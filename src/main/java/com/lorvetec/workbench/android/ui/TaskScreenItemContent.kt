package com.lorvetec.workbench.android.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.audio.RecordingSwitchboardKind
import com.lorvetec.workbench.android.audio.ReliableRecordingQueue
import com.lorvetec.workbench.android.audio.SwitchboardFlowStage
import com.lorvetec.workbench.android.audio.doctorTaskRequiresConsultationDecision
import com.lorvetec.workbench.android.audio.parallelRecordingRowState
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

/**
 * Item content for an indexed lazy list: draws one SwitchboardRow per task in items and wires its
 * click handlers to the shared state holders passed in.
 */
class TaskScreenItemContent(
    private val items: List<HopuTaskDTO>,
    private val switchboardRows: List<HopuTaskDTO>,
    private val switchboardMessages: SnapshotStateMap<String, String>,
    private val switchboardShowsKindTag: Boolean,
    private val hasMoreTasks: MutableState<Boolean>,
    private val isRefreshingTasks: MutableState<Boolean>,
    private val isLoadingMoreTasks: MutableState<Boolean>,
    private val taskQueryKey: String,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val nextTaskOffset: MutableIntState,
    private val taskLoadError: MutableState<String?>,
    private val session: AppSession,
    private val requestOwner: String,
    private val taskView: String,
    private val effectiveCategory: String,
    private val taskVisitStatus: String,
    private val effectiveKeyword: String,
    private val journeyDueRange: Pair<String?, String?>,
    private val assistOn: Boolean,
    private val taskPageSize: Int,
    private val activeTaskQueryKey: MutableState<String>,
    private val rows: MutableState<List<HopuTaskDTO>>,
    private val taskTotal: MutableIntState,
    private val taskStatusCounts: MutableState<Map<String, Int>>,
    private val switchboardQueue: ReliableRecordingQueue,
    private val switchboardStartingTaskId: MutableState<String?>,
    private val switchboardCompletingTaskId: MutableState<String?>,
    private val switchboardAudioLevel: MutableFloatState,
    private val context: Context,
    private val switchboardPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val switchboardAlertMessage: MutableState<String?>,
    private val switchboardPendingPermissionTask: MutableState<HopuTaskDTO?>,
    private val pendingConsultantRecording: MutableState<HopuTaskDTO?>,
    private val selectedConsultantId: MutableState<String?>,
    private val consultantDecisionTask: MutableState<HopuTaskDTO?>,
    private val consultantDecisionWorking: MutableState<Boolean>,
    private val visitTaskActionError: MutableState<String?>,
    private val selected: MutableState<HopuTaskDTO?>,
    private val recordingTask: MutableState<HopuTaskDTO?>,
    private val refresh: MutableIntState,
    private val parallelAbandonTask: MutableState<HopuTaskDTO?>,
    private val parallelAbandonReason: MutableState<String?>,
    private val confirmingVisitTask: MutableState<HopuTaskDTO?>,
    private val confirmingVisitTaskAction: MutableState<VisitTaskAction?>,
    private val visitTaskReason: MutableState<String?>,
    private val aiIgnoringTask: MutableState<String?>,
    private val ignoringTask: MutableState<Boolean>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("LongMethod", "UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        // Record which inputs changed so an unchanged item can be skipped.
        var dirty = changed
        // Bits 0x6 of changed describe itemScope; when the caller left them at 0, the composer is
        // asked directly, with 0x4 meaning changed and 0x2 meaning unchanged.
        if (changed and 0x6 == 0) {
            dirty = changed or (if (composer.changed(itemScope)) 0x4 else 0x2)
        }
        // Same for index in bits 0x30: 0x20 changed, 0x10 unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The whole item is skipped only when the 0x93 bits read exactly 0x92 and the composer
        // allows skipping; any changed input forces a full recomposition.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)",
                )
            }
            // index must be below items.size or this throws.
            val dto = this.items[index]
            // Opened here and closed after SwitchboardRow; the two calls must stay paired on every
            // path.
            composer.startReplaceGroup(1323413124)
            // Restarts whenever index, the switchboardRows count or hasMoreTasks changes. The
            // flags pass index's change bits down as the first key's: dirty 0x20 gives (0x20 shr
            // 3) and 0xe = 0x4.
            LaunchedEffect(
                index,
                this.switchboardRows.size,
                this.hasMoreTasks.value,
                TaskScreenLaunchedEffect(
                    index = index,
                    switchboardRows = this.switchboardRows,
                    isRefreshingTasks = this.isRefreshingTasks,
                    hasMoreTasks = this.hasMoreTasks,
                    isLoadingMoreTasks = this.isLoadingMoreTasks,
                    taskQueryKey = this.taskQueryKey,
                    scope = this.scope,
                    loading = this.loading,
                    nextTaskOffset = this.nextTaskOffset,
                    taskLoadError = this.taskLoadError,
                    session = this.session,
                    requestOwner = this.requestOwner,
                    taskView = this.taskView,
                    effectiveCategory = this.effectiveCategory,
                    taskVisitStatus = this.taskVisitStatus,
                    effectiveKeyword = this.effectiveKeyword,
                    journeyDueRange = this.journeyDueRange,
                    assistOn = this.assistOn,
                    taskPageSize = this.taskPageSize,
                    activeTaskQueryKey = this.activeTaskQueryKey,
                    rows = this.rows,
                    taskTotal = this.taskTotal,
                    taskStatusCounts = this.taskStatusCounts,
                ),
                composer,
                0x1000 or ((0x7e and dirty shr 0x3) and 0xe),
            )
            // One snapshot per composition is shared by the row state and the cancel and discard
            // handlers, so all of them read the same queue state.
            val switchboardSnapshot = tasksScreenSwitchboardSnapshotFor(
                queue = this.switchboardQueue,
                task = dto,
            )
            // Only the task whose id matches the shared starting or completing id shows as busy,
            // so each flag covers at most one row.
            val rowState = parallelRecordingRowState(
                snapshot = switchboardSnapshot,
                startingOrReserving = this.switchboardStartingTaskId.value == dto.id,
                completing = this.switchboardCompletingTaskId.value == dto.id,
            )
            // A per-task entry in switchboardMessages takes precedence over the message derived
            // from rowState.
            SwitchboardRow(
                task = dto,
                rowState = rowState,
                audioLevel = this.switchboardAudioLevel.floatValue,
                message = this.switchboardMessages[dto.id] ?: switchboardStateMessage(rowState),
                pillText = if (this.switchboardShowsKindTag) {
                    // The pill shows only when switchboardShowsKindTag is set: DOCTOR tasks get
                    // the first label and every other kind gets the second. The diagnosis button
                    // needs a DOCTOR task whose flow still calls for a consultation decision.
                    if (tasksScreenSwitchboardTaskKindOf(dto) == RecordingSwitchboardKind.DOCTOR) "\u8bca\u7597" else "\u54a8\u8be2"
                } else null,
                showStartDiagnosisButton = tasksScreenSwitchboardTaskKindOf(dto) == RecordingSwitchboardKind.DOCTOR &&
                    doctorTaskRequiresConsultationDecision(
                        visitFlowVersion = dto.visitFlowVersion,
                        pendingConsultationTaskId = dto.pendingConsultationTaskId,
                        stages = dto.visitFlowStages.map {
                            // Only nodeKey and status are carried into the decision check.
                            SwitchboardFlowStage(
                                nodeKey = it.nodeKey,
                                status = it.status,
                            )
                        },
                    ),
                onPrimaryClick = TaskScreenRowAction3(
                    dto = dto,
                    switchboardQueue = this.switchboardQueue,
                    context = this.context,
                    switchboardMessages = this.switchboardMessages,
                    switchboardPermissionLauncher = this.switchboardPermissionLauncher,
                    switchboardStartingTaskId = this.switchboardStartingTaskId,
                    switchboardCompletingTaskId = this.switchboardCompletingTaskId,
                    switchboardAlertMessage = this.switchboardAlertMessage,
                    switchboardPendingPermissionTask = this.switchboardPendingPermissionTask,
                    session = this.session,
                ),
                onStartDiagnosisClick = TaskScreenRowAction4(
                    dto = dto,
                    switchboardQueue = this.switchboardQueue,
                    switchboardMessages = this.switchboardMessages,
                    context = this.context,
                    switchboardStartingTaskId = this.switchboardStartingTaskId,
                ),
                onCancelClick = TaskScreenRowAction5(
                    switchboardSnapshot = switchboardSnapshot,
                    dto = dto,
                    switchboardMessages = this.switchboardMessages,
                    switchboardStartingTaskId = this.switchboardStartingTaskId,
                    switchboardQueue = this.switchboardQueue,
                    context = this.context,
                ),
                onDiscardClick = run {
                    // Unlike the other handlers, the discard handler is kept across
                    // recompositions. It is rebuilt only when switchboardSnapshot changes or
                    // nothing has been stored yet.
                    composer.startReplaceGroup(1289671528)
                    val invalid = composer.changed(switchboardSnapshot)
                    var cached = composer.rememberedValue()
                    // Composer.Empty marks a slot that has never been written, which is the case
                    // on the first composition.
                    if (invalid || cached == Composer.Empty) {
                        cached = TaskScreenRememberedAction(
                            switchboardSnapshot = switchboardSnapshot,
                            context = this.context,
                            switchboardStartingTaskId = this.switchboardStartingTaskId,
                            switchboardMessages = this.switchboardMessages,
                        ).also { composer.updateRememberedValue(it) }
                    }
                    // The group must close before the cached handler is returned, or the group
                    // structure goes out of balance.
                    composer.endReplaceGroup()
                    (cached as Function0<Unit>)
                },
                onConsultantClick = TaskScreenRowAction7(
                    dto = dto,
                    switchboardCompletingTaskId = this.switchboardCompletingTaskId,
                    scope = this.scope,
                    pendingConsultantRecording = this.pendingConsultantRecording,
                    selectedConsultantId = this.selectedConsultantId,
                    consultantDecisionTask = this.consultantDecisionTask,
                    consultantDecisionWorking = this.consultantDecisionWorking,
                    session = this.session,
                    context = this.context,
                    visitTaskActionError = this.visitTaskActionError,
                    selected = this.selected,
                    recordingTask = this.recordingTask,
                    refresh = this.refresh,
                ),
                onConsultantSkipClick = TaskScreenRowAction8(
                    dto = dto,
                    switchboardCompletingTaskId = this.switchboardCompletingTaskId,
                    scope = this.scope,
                    pendingConsultantRecording = this.pendingConsultantRecording,
                    selectedConsultantId = this.selectedConsultantId,
                    consultantDecisionTask = this.consultantDecisionTask,
                    consultantDecisionWorking = this.consultantDecisionWorking,
                    session = this.session,
                    context = this.context,
                    visitTaskActionError = this.visitTaskActionError,
                    selected = this.selected,
                    recordingTask = this.recordingTask,
                    refresh = this.refresh,
                ),
                onFastDiagnosisClick = TaskScreenRowAction9(
                    dto = dto,
                    switchboardCompletingTaskId = this.switchboardCompletingTaskId,
                    scope = this.scope,
                    pendingConsultantRecording = this.pendingConsultantRecording,
                    selectedConsultantId = this.selectedConsultantId,
                    consultantDecisionTask = this.consultantDecisionTask,
                    consultantDecisionWorking = this.consultantDecisionWorking,
                    session = this.session,
                    context = this.context,
                    visitTaskActionError = this.visitTaskActionError,
                    selected = this.selected,
                    recordingTask = this.recordingTask,
                    refresh = this.refresh,
                ),
                hasParallelAbandon = dto.isParallelConsultation && dto.actions.contains("abandon"),
                onAbandonClick = TaskScreenRowAction10(
                    dto = dto,
                    parallelAbandonTask = this.parallelAbandonTask,
                    parallelAbandonReason = this.parallelAbandonReason,
                    confirmingVisitTask = this.confirmingVisitTask,
                    confirmingVisitTaskAction = this.confirmingVisitTaskAction,
                    visitTaskReason = this.visitTaskReason,
                    aiIgnoringTask = this.aiIgnoringTask,
                    ignoringTask = this.ignoringTask,
                ),
                composer = composer,
                changed = 0x8,
                changed1 = 0x0,
                mask0 = 0x0,
            )
            // Closes the group opened before LaunchedEffect.
            composer.endReplaceGroup()
            // Matches traceEventStart, which also runs only while tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
