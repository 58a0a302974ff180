/*
 * Feeds a recording's audio into the shared playback block and ties it to state owned by the
 * caller. Seek requests flow in through seekSeconds and seekRequestId, and the current position
 * flows back out through playbackSeconds.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO

internal class PlaybackAudioSection(
    private val recording: HopuRecordingDTO,
    private val playbackSeconds: MutableIntState,
    private val seekSeconds: MutableState<Int?>,
    private val seekRequestId: MutableIntState,
) {
    @Composable
    fun ColumnScope.Content() {
        AudioPlaybackBlock(
            title = "录音回放",
            audioUrl = recording.audioUrl,
            durationSeconds = recording.durationSeconds,
            cacheKey = "recording-playback-audio",
            seekToSeconds = seekSeconds.value,
            seekRequestId = seekRequestId.intValue,
            onPositionChange = { seconds -> playbackSeconds.intValue = seconds },
            compact = false,
            showSeekBar = true,
            showTime = true,
        )
    }
}
