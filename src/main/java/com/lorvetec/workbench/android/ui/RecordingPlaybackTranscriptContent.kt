/*
 * Renders a recording's transcript inside a column as a capped list of segment cards, with a
 * load-more button below them. The caller owns all the mutable state. visibleCount sets how many
 * cards are drawn, and transcriptLoadMoreAction receives it along with the list. The card whose id
 * equals activeSegmentId is marked active and attached to the shared BringIntoViewRequester, so
 * the caller can scroll it into view. Tapping a card that has a start time runs a
 * SeekToSegmentAction built from seekSeconds, seekRequestId and playbackSeconds.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO

@Composable
internal fun ColumnScope.RecordingPlaybackTranscriptSection(
    transcriptSegments: List<HopuTranscriptSegmentDTO>,
    visibleCount: MutableIntState,
    activeSegmentId: String,
    activeBringIntoView: BringIntoViewRequester,
    seekSeconds: MutableState<Int?>,
    seekRequestId: MutableIntState,
    playbackSeconds: MutableIntState,
) {
    // There is no early return here: with an empty list the loop draws nothing, and for a
    // non-negative visibleCount the load-more row stays hidden, so only this placeholder shows.
    if (transcriptSegments.isEmpty()) {
        Text("\u6682\u65e0\u8f6c\u5199\u5185\u5bb9", color = hopuIosSecondaryLabel, style = hopuFontFootnote)
    }
    // Only the first visibleCount segments are shown; the rest are revealed via "load more".
    transcriptSegments.take(visibleCount.intValue).forEach { segment ->
        TranscriptSegmentCard(
            segment = segment,
            modifier =
                Modifier
                    .testTag("recording-playback-transcript-segment")
                    .then(
                        if (segment.id == activeSegmentId) {
                            // Only the active card registers with the requester. If the active
                            // segment lies beyond visibleCount, no card is registered.
                            Modifier.bringIntoViewRequester(activeBringIntoView)
                        } else {
                            Modifier
                        },
                    ),
            isActive = segment.id == activeSegmentId,
            false,
            RecordingDetailDividerColor,
            onClick =
                segment.startSeconds?.let { startSeconds ->
                    remember(seekSeconds, startSeconds, seekRequestId, playbackSeconds) {
                        // Keyed on the state holders and the start time, so the same action object
                        // is reused across recompositions. A segment with a null startSeconds gets
                        // a null onClick.
                        SeekToSegmentAction(startSeconds, seekSeconds, seekRequestId, playbackSeconds)
                    }
                },
        )
    }
    // Example: with 25 segments and visibleCount 10 the button shows, and it disappears once
    // visibleCount reaches 25 or more.
    if (visibleCount.intValue < transcriptSegments.size) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
        ) {
            TextButton(
                onClick = transcriptLoadMoreAction(transcriptSegments, visibleCount),
                modifier = Modifier.testTag("recording-playback-load-more"),
            ) {
                Text(RecordingDetailLoadMore)
            }
        }
    }
}
