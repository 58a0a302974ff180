/*
 * Builds a retry callback whose body is the same startPlayback call as the ordinary start
 * callback, with the same nineteen arguments. Since the call is identical, any difference between
 * a first start and a retry must come from the state held when it runs, such as playbackError,
 * player or preparationJob.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class AudioPlaybackBlockPlaybackStartRetry(
    private val cleanUrl: String,
    private val missingAudioText: String,
    private val playbackScope: CoroutineScope,
    private val playbackError: MutableState<String?>,
    private val player: MutableState<MediaPlayer?>,
    private val isPrepared: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val isSeekInProgress: MutableState<Boolean>,
    private val currentMs: MutableIntState,
    private val durationMs: MutableIntState,
    private val playWhenSeekCompletes: MutableState<Boolean>,
    private val onPositionChanged: (Int) -> Unit,
    private val audioManager: AudioManager,
    private val audioFocusRequest: MutableState<AudioFocusRequest?>,
    private val isUserDragging: MutableState<Boolean>,
    private val pendingSeekMs: MutableState<Int>,
    private val isPreparing: MutableState<Boolean>,
    private val preparationJob: MutableState<Job?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional and must follow the startPlayback parameter order. Swapping
        // two holders of the same MutableState type would compile and silently wire the wrong
        // flag.
        startPlayback(
            cleanUrl,
            missingAudioText,
            playbackScope,
            playbackError,
            player,
            isPrepared,
            isPlaying,
            isSeekInProgress,
            currentMs,
            durationMs,
            playWhenSeekCompletes,
            onPositionChanged,
            audioManager,
            audioFocusRequest,
            isUserDragging,
            pendingSeekMs,
            isPreparing,
            preparationJob,
            context,
        )
    }
}
