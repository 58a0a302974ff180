/*
 * Runs when the user lets go of the position slider. While the drag is going on, currentMs already
 * holds the dragged position. If a player exists and is prepared, it seeks there with autoPlay off
 * and passes along every shared playback holder. Otherwise only the dragging flag is cleared.
 */
package com.lorvetec.workbench.android.ui

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class AudioPlaybackBlockFinishSliderChange(
    private val isPrepared: MutableState<Boolean>,
    private val player: MutableState<MediaPlayer?>,
    private val currentMs: MutableIntState,
    private val onPositionChanged: (Int) -> Unit,
    private val durationMs: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
    private val isUserDragging: MutableState<Boolean>,
    private val isSeekInProgress: MutableState<Boolean>,
    private val pendingSeekMs: MutableState<Int>,
    private val playWhenSeekCompletes: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
    private val audioManager: AudioManager,
    private val audioFocusRequest: MutableState<AudioFocusRequest?>,
) : () -> Unit {
    override fun invoke() {
        // The prepared flag and the player are read separately, and seeking happens only when both
        // hold: a player may exist before it is prepared.
        if (readIsPrepared(isPrepared) && readPlayer(player) != null) {
            // Seek to the position the user dragged to, without starting playback.
            seekPreparedPlayer(
                targetMs = readCurrentMs(currentMs),
                autoPlay = false,
                onPositionChanged = onPositionChanged,
                player = player,
                durationMs = durationMs,
                isPlaying = isPlaying,
                currentMs = currentMs,
                isUserDragging = isUserDragging,
                isSeekInProgress = isSeekInProgress,
                pendingSeekMs = pendingSeekMs,
                playWhenSeekCompletes = playWhenSeekCompletes,
                playbackError = playbackError,
                audioManager = audioManager,
                audioFocusRequest = audioFocusRequest,
            )
        } else {
            // With no ready player there is nothing to seek, so only the drag ends; currentMs
            // keeps the position it was dropped at.
            writeIsUserDragging(isUserDragging, false)
        }
    }
}
