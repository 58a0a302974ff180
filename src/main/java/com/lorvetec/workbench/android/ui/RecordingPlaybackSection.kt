/*
 * Builds the meeting's audio playback block from its recording URL and duration, and routes the
 * shared seek and position states through it. Pending seek values are read into the player.
 * Position updates come back through CurrentSecondsUpdater into meetingCurrentSeconds.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO

internal class RecordingPlaybackSection(
    private val meeting: HopuMeetingTaskRecordingDTO,
    private val meetingCurrentSeconds: MutableIntState,
    private val meetingSeekSeconds: MutableState<Int?>,
    private val meetingSeekRequestId: MutableIntState
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Duration falls back from totalDurationSeconds to durationSeconds and may be null. The
        // updater is remembered with meetingCurrentSeconds as its key, so the same callback
        // instance is kept across recompositions until that state object changes.
        AudioPlaybackBlock(
            "录音回放",
            meeting.recordingUrl,
            meeting.totalDurationSeconds ?: meeting.durationSeconds,
            "meeting-detail-audio-playback",
            "录音地址不可用，请重新进入详情或稍后刷新",
            meetingSeekSeconds.value,
            meetingSeekRequestId.intValue,
            remember(meetingCurrentSeconds) { CurrentSecondsUpdater(meetingCurrentSeconds) },
            false,
            true,
            true
        )
    }
}
