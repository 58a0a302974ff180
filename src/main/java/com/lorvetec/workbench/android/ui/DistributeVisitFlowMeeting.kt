/*
 * Submits the chosen task actions to distribute a meeting recording, then reloads the recording
 * and publishes it to the selected-meeting state. It increments the refresh counter and passes any
 * per-task error text, or null, to onFinished.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuMeetingTaskDraftSubmitDTO
import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun distributeVisitFlowMeeting(
    session: AppSession,
    sourceMeeting: HopuMeetingTaskRecordingDTO,
    taskActions: List<HopuMeetingTaskDraftSubmitDTO>,
    selectedMeeting: MutableState<HopuMeetingTaskRecordingDTO?>,
    refreshSignal: MutableIntState,
    onFinished: (String?) -> Unit,
) {
    runCatching {
        val distributed = session.api.distributeMeetingTaskRecording(sourceMeeting.id, taskActions)
        // Unlike a draft deletion, a failed reload here sends the whole call to onFailure, even
        // though distribution already happened.
        val refreshed = session.api.meetingTaskRecording(sourceMeeting.id)
        // Keep the distribution's created tasks when the refreshed recording does not list them yet
        selectedMeeting.value = if (refreshed.createdTasks.isEmpty() && distributed.createdTasks.isNotEmpty()) {
            refreshed.copy(createdTasks = distributed.createdTasks, errors = distributed.errors)
        } else {
            refreshed
        }
        refreshSignal.intValue += 1
        // For each error entry the error field is preferred over message, and blank texts are
        // dropped. For example, entries (error "x") and (error null, message "y") give "x；y". If
        // no text is left the result is null, so onFinished(null) means every action succeeded.
        distributed.errors.mapNotNull { it.error ?: it.message }.filter { it.isNotBlank() }.joinToString("；").ifBlank { null }
    }
        .onSuccess(onFinished)
        .onFailure { error ->
            onFinished(error.message ?: "确认分派失败，请检查任务匹配后重试")
        }
}
