/*
 * Fetches the full record for a meeting by its id and makes it the selected meeting, or records a
 * load error.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadMeetingDetail(
  session: AppSession,
  meeting: HopuMeetingTaskRecordingDTO,
  selectedMeeting: MutableState<HopuMeetingTaskRecordingDTO?>,
  meetingDetailLoadError: MutableState<String?>
) {
  runCatching { session.api.meetingTaskRecording(meeting.id) }
    .onSuccess { selectedMeeting.value = it }
    .onFailure { meetingDetailLoadError.value = "会议详情加载失败" }
}
