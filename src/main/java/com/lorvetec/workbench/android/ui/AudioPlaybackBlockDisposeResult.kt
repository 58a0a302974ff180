/*
 * Tears down one audio playback block when its Compose disposable effect leaves composition. It
 * cancels any pending preparation job, gives up audio focus, then stops and releases the media
 * player. Each shared holder is cleared to null so later reads find no stale job or player.
 */
package com.lorvetec.workbench.android.ui

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class AudioPlaybackBlockDisposeResult(
    private val preparationJob: MutableState<Job?>,
    private val audioManager: AudioManager,
    private val audioFocusRequest: MutableState<AudioFocusRequest?>,
    private val player: MutableState<MediaPlayer?>,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        val activePreparationJob = readPreparationJob(preparationJob)
        activePreparationJob?.cancel()
        writePreparationJob(preparationJob, null)
        abandonPlaybackFocus(audioManager, audioFocusRequest)
        val activePlayer = readPlayer(player)
        if (activePlayer != null) {
            // Stop and release are wrapped separately, so a throwing stop() still lets release()
            // run.
            runCatching { activePlayer.stop() }
            runCatching { activePlayer.release() }
        }
        writePlayer(player, null)
    }
}
