/*
 * Deletes a meeting recording on the server and then its completed local upload session, reporting
 * progress, errors and the post-delete UI state through Compose state objects the caller owns.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuApiException
import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.audio.RecordingUploadStore
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun deleteMeetingRecording(
  session: AppSession,
  context: Context,
  meeting: HopuMeetingTaskRecordingDTO,
  isDeletingMeeting: MutableState<Boolean>,
  meetingDeleteError: MutableState<String?>,
  selectedMeeting: MutableState<HopuMeetingTaskRecordingDTO?>,
  pendingDeleteMeeting: MutableState<HopuMeetingTaskRecordingDTO?>,
  showMeetingRecorder: MutableState<Boolean>,
  refresh: MutableIntState
) {
  // The busy flag is raised first and lowered at the end on both success and failure, because
  // runCatching turns a thrown error into a failure result.
  isDeletingMeeting.value = true
  meetingDeleteError.value = null
  runCatching {
    val remoteMeetingId = meeting.remoteMeetingId()
    try {
      session.api.deleteMeetingTaskRecording(remoteMeetingId)
    } catch (error: HopuApiException) {
      // A local pending meeting that the server doesn't know yet still gets cleaned up locally
      if (!isLocalPendingMeeting(meeting) || error.statusCode != 404) throw error
    }
    // Runs only after the server delete succeeded or its 404 was excused, so a rejected remote
    // delete leaves the local session in place.
    RecordingUploadStore(context).deleteCompletedSession(remoteMeetingId)
  }
    .onSuccess {
      // Clears both references to the deleted meeting, and incrementing refresh signals whoever
      // reads that counter to reload.
      pendingDeleteMeeting.value = null
      selectedMeeting.value = null
      showMeetingRecorder.value = true
      refresh.intValue += 1
    }
    .onFailure { meetingDeleteError.value = it.message ?: "删除会议记录失败，请稍后重试" }
  isDeletingMeeting.value = false
}
