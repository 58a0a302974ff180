/*
 * Renders the transcript section of a meeting dialog inside a column. When segments exist, it
 * draws only the first visibleMeetingTranscriptCount of them and offers a load-more button that
 * raises that count. Clicking a timed segment writes the selection and seek target into the shared
 * state. With no segments it shows a single status line instead. All interaction goes through the
 * state holders passed in, so the caller owns and reads them.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO

internal class MeetingDialogTranscriptContent(
    private val meetingTranscript: List<HopuTranscriptSegmentDTO>,
    private val meeting: HopuMeetingTaskRecordingDTO,
    private val visibleMeetingTranscriptCount: MutableIntState,
    private val activeMeetingSegmentId: String?,
    private val selectedMeetingSegmentId: MutableState<String?>,
    private val meetingSeekSeconds: MutableState<Int?>,
    private val meetingSeekRequestId: MutableIntState,
    private val meetingCurrentSeconds: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        if (meetingTranscript.isNotEmpty()) {
            // take clamps to the list size, so a count larger than the transcript is harmless; a
            // count of zero shows no cards but still offers load more.
            val visible = meetingTranscript.take(visibleMeetingTranscriptCount.intValue)
            visible.forEach { segment ->
                TranscriptSegmentCard(
                    segment = segment,
                    modifier = Modifier.testTag("meeting-transcript-segment"),
                    isActive = activeMeetingSegmentId == segment.id,
                    showSpeakerTag = false,
                    // Segments without a start time are not seekable.
                    onClick = segment.startSeconds?.let { startSeconds ->
                        {
                            selectedMeetingSegmentId.value = segment.id
                            meetingSeekSeconds.value = startSeconds
                            // Bumping the request id makes every click a distinct change, so
                            // seeking twice to the same second still counts as a new request.
                            meetingSeekRequestId.intValue = meetingSeekRequestId.intValue + 1
                            // Sets the current position to the segment start in the same step as
                            // the seek request.
                            meetingCurrentSeconds.intValue = startSeconds
                        }
                    },
                )
            }
            // For a 45-segment transcript with 20 visible, clicks give 40 and then 45, after which
            // this button is no longer shown.
            if (visibleMeetingTranscriptCount.intValue < meetingTranscript.size) {
                // Reveals the next 20 segments, capped at the transcript size.
                Surface(
                    onClick = { visibleMeetingTranscriptCount.intValue = (visibleMeetingTranscriptCount.intValue + 20).coerceAtMost(meetingTranscript.size) },
                    modifier = Modifier.fillMaxWidth().testTag("meeting-transcript-load-more"),
                    shape = RoundedCornerShape(8.dp),
                    color = hopuPrimary.copy(alpha = 0.08f),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(text = "加载更多转写", style = hopuFontCallout.copy(fontWeight = FontWeight.Bold), color = hopuPrimary)
                    }
                }
            }
        } else {
            val fallback = when {
                // Processing status takes precedence over stored transcript text, so that text is
                // not shown while the meeting is still processing.
                meetingIsProcessing(meeting) -> "会议转写处理中"
                meeting.transcriptText.isNullOrBlank().not() -> meeting.transcriptText
                else -> "暂无转写内容"
            }
            // transcriptText is nullable, so the when result is typed nullable, even though that
            // branch is only taken for non-blank text.
            Text(text = fallback ?: "", style = hopuFontFootnote, color = hopuIosSecondaryLabel)
        }
    }
}
