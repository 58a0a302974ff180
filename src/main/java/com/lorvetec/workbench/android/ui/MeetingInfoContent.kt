/*
 * Renders the meeting header rows into a column: start time with a status badge, the linked date,
 * the recording length, and a pending-upload note. All values come from the meeting record passed
 * in, plus a flag for whether it is a local pending meeting. Nothing is stored between calls.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO

internal class MeetingInfoContent(
    private val meeting: HopuMeetingTaskRecordingDTO,
    private val isLocalPendingMeeting: Boolean
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The time text takes weight 1f, so it fills the free width and pushes the status badge to
        // the row's end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A meeting with no startedAt shows its createdAt time instead.
            Text(
                text = meetingDateTimeText(meeting.startedAt ?: meeting.createdAt),
                style = hopuFontSettingsContent,
                color = hopuInk,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            MeetingStatusBadge(
                meetingStageText(meeting),
                meetingStageTint(meeting.status)
            )
        }
        // A blank appointment date, including whitespace only, shows the "not set" placeholder
        // text.
        Text(
            text = "关联日期：${meeting.appointmentDate.ifBlank { "未设置" }}",
            style = hopuFontSettingsContent,
            color = hopuInk,
            fontWeight = FontWeight.SemiBold
        )
        // Uses totalDurationSeconds first, then durationSeconds, then 0, and multiplies by 1000
        // for formatPlaybackTime; for example, only durationSeconds = 95 gives 95000.
        Text(
            text = "录音时长：${formatPlaybackTime((meeting.totalDurationSeconds ?: meeting.durationSeconds ?: 0) * 1000)}",
            style = hopuFontCaption,
            color = hopuInk
        )
        // The upload and transcription notice appears only for a meeting still held locally.
        if (isLocalPendingMeeting) {
            Text(
                text = "录音已安全保存，正在上传并等待转写。",
                style = hopuFontCaption,
                color = hopuPrimary
            )
        }
    }
}
