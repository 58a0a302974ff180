/*
 * Packages a forced reload of one task's panoramic candidates as a no-argument callback that a
 * button can hold. The constructor captures the task, the session, the coroutine scope and the
 * screen's mutable states. invoke hands all of them unchanged to
 * session.loadPanoramicCandidatesForTask, so this class keeps no state of its own and can be
 * invoked repeatedly.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

/**
 * Reloads the panoramic candidates for a task in TasksScreen, forcing a refresh.
 */
internal class TasksScreenRetryPanoramic(
    private val task: HopuTaskDTO,
    private val session: AppSession,
    private val scope: CoroutineScope,
    private val visitTaskActionError: MutableState<String?>,
    private val panoramicTask: MutableState<HopuTaskDTO?>,
    private val panoramicTaskPreview: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    private val panoramicTaskChooserOpen: MutableState<Boolean>,
    private val panoramicBusyNotice: MutableState<PanoramicBusyNotice?>,
    private val panoramicReturnToDetail: MutableState<Boolean>,
    private val refresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The arguments match the panoramic-capture branch of TasksScreenTaskAction except for
        // forceRefresh, which is true here and false there.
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
            forceRefresh = true,
        )
    }
}
