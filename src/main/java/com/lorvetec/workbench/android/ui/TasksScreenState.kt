/*
 * Small accessors that TasksScreen's handlers use to read and write its state holders, plus
 * helpers around the recording switchboard. Each accessor touches only the holder the caller
 * passes. Since the generic setters accept any MutableState of a matching type, only the argument
 * decides which screen value changes. The busy check combines the consultation decision id with
 * the panoramic in-flight check. The candidate reload can drop the cached candidates of the task's
 * visit flow before delegating to the loader, and the intent builder addresses the recording
 * service by class name within this app's package.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.audio.ParallelRecordingTaskSnapshot
import com.lorvetec.workbench.android.audio.ReliableRecordingQueue
import com.lorvetec.workbench.android.audio.parallelRecordingSnapshot
import com.lorvetec.workbench.android.audio.RecordingSwitchboardKind
import com.lorvetec.workbench.android.audio.switchboardTaskKind
import com.lorvetec.workbench.android.session.AppSession
import com.lorvetec.workbench.android.session.HopuPanoramicCandidateOperation

// The state accessors TasksScreen's handlers call: each reads or writes one holder of the screen.

internal fun <T> setSelected(state: MutableState<T>, value: T) { state.value = value }
/**
 * Every setter in this group is the same one-line write; the type parameter only ties the value to
 * the holder's type.
 */
internal fun <T> setSelectedTab(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setSelectedCategory(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setSelectedVisitStatus(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setSelectedJourneyWindow(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setCustomJourneyStart(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setCustomJourneyEnd(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> getCustomJourneyEnd(state: MutableState<T>): T = state.value
internal fun <T> setRawPatientKeyword(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setAppliedPatientKeyword(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setConfirmingVisitTask(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setConfirmingVisitTaskAction(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setVisitTaskReason(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setVisitTaskActionError(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setVisitTaskAction(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setAiIgnoringTask(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setIgnoringTask(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setParallelTransferTask(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setCompletionDetailTask(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setIntraoralCaptureTask(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setCheckoutWecomTask(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setFullMouthReportTask(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setFullMouthConfirmTask(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setPanoramicTask(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> panoramicTaskValue(state: MutableState<T>): T = state.value
internal fun <T> setPanoramicTaskPreview(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> panoramicTaskPreviewValue(state: MutableState<T>): T = state.value
/**
 * The chooser flag and the syncing flag are fixed to Boolean, unlike the generic setters.
 */
internal fun setPanoramicTaskChooserOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isPanoramicTaskChooserOpen(state: MutableState<Boolean>): Boolean = state.value
internal fun <T> setPendingPanoramicSyncTask(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setPendingPanoramicConsultationTask(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setPanoramicConsultantNotice(state: MutableState<T>, value: T) { state.value = value }
internal fun setPanoramicSyncing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * The refresh counter is a MutableIntState, read and written through intValue without boxing.
 */
internal fun setRefreshCounter(state: MutableIntState, value: Int) { state.intValue = value }
internal fun refreshCounterValue(state: MutableIntState): Int = state.intValue
/**
 * These only read the load, error and paging holders; none of them writes.
 */
internal fun tasksScreenLoading(state: MutableState<Boolean>): Boolean = state.value
internal fun tasksScreenLoadError(state: MutableState<String?>): String? = state.value
internal fun isRefreshingTasks(state: MutableState<Boolean>): Boolean = state.value
internal fun hasMoreTasks(state: MutableState<Boolean>): Boolean = state.value
internal fun isLoadingMoreTasks(state: MutableState<Boolean>): Boolean = state.value

// Switchboard rows: the starting fingerprint, the row messages and the task waiting for the microphone permission.
internal fun setStartingTaskId(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * The starting id is a plain String?; passing null to setStartingTaskId clears it.
 */
internal fun getStartingTaskId(state: MutableState<String?>): String? = state.value
internal fun getPendingTaskId(state: MutableState<String?>): String? = state.value
/**
 * Keyed by task id, so a second message for the same task replaces the first. The write goes
 * through the SnapshotStateMap, so readers of that key recompose.
 */
internal fun setSwitchboardMessage(messages: SnapshotStateMap<String, String>, taskId: String, message: String) {
    messages[taskId] = message
}
internal fun setSwitchboardNotice(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setPermissionTask(state: MutableState<HopuTaskDTO?>, value: HopuTaskDTO?) { state.value = value }

/** An intent for the recording foreground service (audio/SegmentedRecordingService) with one of its actions. */
internal fun switchboardServiceIntent(context: Context, action: String): Intent =
    Intent(action).setClassName(context.packageName, "com.lorvetec.workbench.android.audio.SegmentedRecordingService")

/** Shows who holds the panoramic candidate operation the task must wait for. */
internal fun showPanoramicBusy(
    state: MutableState<PanoramicBusyNotice?>,
    active: HopuPanoramicCandidateOperation,
    task: HopuTaskDTO,
) {
    // The notice keeps the holding operation together with this task's visit flow id, which may be
    // null, and its patient name.
    state.value = PanoramicBusyNotice(active, task.visitFlowId, task.patientName)
}

/** A row is busy while its consultation decision or its panoramic operation is in flight. */
internal fun tasksScreenIsTaskActionSubmitting(
    consultationDecisionSubmittingTaskId: MutableState<String?>,
    session: AppSession,
    submittingPanoramicSelectionTaskId: MutableState<String?>,
    task: HopuTaskDTO,
): Boolean = consultationDecisionSubmittingTaskId.value == task.id
    || isPanoramicOperationInFlight(session, submittingPanoramicSelectionTaskId, task)

/** A retry of the task's panoramic candidates: with [forceRefresh] the cached ones are dropped first. */
internal fun AppSession.loadPanoramicCandidatesForTask(
    scope: kotlinx.coroutines.CoroutineScope,
    actionError: MutableState<String?>,
    panoramicTask: MutableState<HopuTaskDTO?>,
    panoramicTaskPreview: MutableState<com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO?>,
    panoramicTaskChooserOpen: MutableState<Boolean>,
    panoramicBusyNotice: MutableState<PanoramicBusyNotice?>,
    panoramicReturnToDetail: MutableState<Boolean>,
    refresh: MutableIntState,
    task: HopuTaskDTO,
    forceRefresh: Boolean,
): Boolean {
    // With no visit flow id nothing is cleared, but the load still runs; without forceRefresh the
    // cached candidates stay.
    if (forceRefresh) task.visitFlowId?.let(::clearPanoramicCandidates)
    // Passes the session as the first argument to the other loadPanoramicCandidatesForTask
    // overload, which has no forceRefresh parameter, and returns its Boolean.
    return loadPanoramicCandidatesForTask(
        this,
        scope,
        actionError,
        panoramicTask,
        panoramicTaskPreview,
        panoramicTaskChooserOpen,
        panoramicBusyNotice,
        panoramicReturnToDetail,
        refresh,
        task,
    )
}

/** The local parallel recording of the task, if this device holds one. */
internal fun tasksScreenSwitchboardSnapshotFor(
    queue: ReliableRecordingQueue,
    task: HopuTaskDTO,
): ParallelRecordingTaskSnapshot? =
    queue.parallelRecordingSnapshot(task.id)

// Switchboard completion: one task at a time holds the completing id.
internal fun readCompletingTaskId(state: MutableState<String?>): String? = state.value
/**
 * Writing null clears the completing id.
 */
internal fun writeCompletingTaskId(state: MutableState<String?>, value: String?) { state.value = value }

/** The doctor's own visit step records in the switchboard too (诊疗); a parallel consultation is 咨询. */
internal fun isDoctorRecordingTask(task: HopuTaskDTO): Boolean = task.kind == "doctor_exam_treatment"
/**
 * Passes the parallel consultation flag and the doctor check to switchboardTaskKind. The result is
 * nullable, so callers must handle a task that maps to no kind.
 */
internal fun switchboardTaskKindOf(task: HopuTaskDTO): RecordingSwitchboardKind? =
    switchboardTaskKind(task.isParallelConsultation, isDoctorRecordingTask(task))
