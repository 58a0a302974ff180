/*
 * Deletes one task draft from a meeting recording, then reloads that recording into the shared
 * selected-meeting state and bumps the refresh counter. Its result goes to onFinished, which gets
 * null on success or an error message if deletion fails.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun deleteVisitFlowMeetingDraft(
    session: AppSession,
    sourceMeeting: HopuMeetingTaskRecordingDTO,
    draftId: String,
    selectedMeeting: MutableState<HopuMeetingTaskRecordingDTO?>,
    refreshSignal: MutableIntState,
    onFinished: (String?) -> Unit,
) {
    runCatching {
        session.api.deleteMeetingTaskDraft(sourceMeeting.id, draftId)
        // A failed reload does not fail the deletion, because the caller's sourceMeeting is shown
        // instead.
        val refreshed = runCatching { session.api.meetingTaskRecording(sourceMeeting.id) }.getOrNull()
        selectedMeeting.value = refreshed ?: sourceMeeting
        refreshSignal.intValue += 1
    }
        .onSuccess { onFinished(null) }
        .onFailure { error ->
            onFinished(error.message ?: "删除任务草稿失败，请稍后重试")
        }
}
