/*
 * Shows a card that plays one recording from a URL with the platform MediaPlayer, built with
 * Jetpack Compose. AudioPlaybackBlock keeps all playback state in Compose states keyed on the
 * trimmed URL and hands the same state objects to every callback, so the buttons, seek bar, retry
 * and seek requests all act on one player. startPlayback creates the player only when playback is
 * first asked for and registers its listeners; seekPreparedPlayer moves a prepared player;
 * playPrepared takes audio focus and starts it. A seek asked for before preparation is kept in
 * pendingSeekMs and applied by the prepared listener. A polling coroutine copies the player
 * position into currentMs every 250 ms while playing.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A recording's player: play/pause with audio focus, a seek bar and the time. A new [seekRequestId]
 * moves to [seekToSeconds] and plays from there; before the first play the position is only kept.
 * Positions are reported in whole seconds through [onPositionChange]. Tags:
 * `audioPlayback.<cacheKey>.play|slider|time|error`.
 */
@Composable
fun AudioPlaybackBlock(
    title: String,
    audioUrl: String?,
    durationSeconds: Int?,
    cacheKey: String,
    missingAudioText: String = "暂无可播放的录音",
    seekToSeconds: Int? = null,
    seekRequestId: Int = 0,
    onPositionChange: (Int) -> Unit = AudioPlaybackBlockLambda1,
    compact: Boolean = false,
    showSeekBar: Boolean = true,
    showTime: Boolean = true,
) {
    val context = LocalContext.current
    // A null or whitespace-only URL ends up blank, and every later check treats a blank URL as
    // having no audio.
    val cleanUrl = audioUrl?.trim().orEmpty()
    // Remembered once for the composition and not keyed on the URL, because the system service
    // does not depend on which recording is shown.
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val playbackScope = rememberCoroutineScope()
    // Each state below is remembered with cleanUrl as its key, so a new URL starts from fresh
    // values: no player, not prepared, position 0 and the given duration.
    val player = remember(cleanUrl) { mutableStateOf<MediaPlayer?>(null) }
    val isPrepared = remember(cleanUrl) { mutableStateOf(false) }
    val isPreparing = remember(cleanUrl) { mutableStateOf(false) }
    val isPlaying = remember(cleanUrl) { mutableStateOf(false) }
    val isSeekInProgress = remember(cleanUrl) { mutableStateOf(false) }
    val isUserDragging = remember(cleanUrl) { mutableStateOf(false) }
    val playWhenSeekCompletes = remember(cleanUrl) { mutableStateOf(false) }
    // -1 means no seek is waiting; the prepared listener applies only values above 0.
    val pendingSeekMs = remember(cleanUrl) { mutableStateOf(-1) }
    val currentMs = remember(cleanUrl) { mutableIntStateOf(0) }
    // With durationSeconds 95 this starts at 95000 and keeps that value until the prepared player
    // reports a positive duration of its own.
    val durationMs = remember(cleanUrl) { mutableIntStateOf((durationSeconds ?: 0) * 1000) }
    val playbackError = remember(cleanUrl) { mutableStateOf<String?>(null) }
    val audioFocusRequest = remember(cleanUrl) { mutableStateOf<AudioFocusRequest?>(null) }
    val preparationJob = remember(cleanUrl) { mutableStateOf<Job?>(null) }
    // The same state objects go to this callback and to the retry callback below, so both act on
    // the player held in player.
    val start = AudioPlaybackBlockPlaybackStart(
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
        onPositionChange,
        audioManager,
        audioFocusRequest,
        isUserDragging,
        pendingSeekMs,
        isPreparing,
        preparationJob,
        context,
    )
    // Keyed on cleanUrl, so disposal runs when the URL changes as well as when the block leaves
    // the composition.
    DisposableEffect(cleanUrl) {
        AudioPlaybackBlockDisposeResult(preparationJob, audioManager, audioFocusRequest, player, this)
    }
    // Runs again whenever the URL, the request id or the target changes.
    LaunchedEffect(cleanUrl, seekRequestId, seekToSeconds) {
        // A null target ends the effect at once; otherwise whole seconds become milliseconds, so
        // 42 gives 42000.
        val targetMs = (seekToSeconds ?: return@LaunchedEffect) * 1000
        // A prepared player is moved straight away and plays from the target.
        if (readIsPrepared(isPrepared) && readPlayer(player) != null) {
            seekPreparedPlayer(
                targetMs,
                true,
                onPositionChange,
                player,
                durationMs,
                isPlaying,
                currentMs,
                isUserDragging,
                isSeekInProgress,
                pendingSeekMs,
                playWhenSeekCompletes,
                playbackError,
                audioManager,
                audioFocusRequest,
            )
        } else {
            // Without a prepared player the target is only kept and shown, and the prepared
            // listener seeks to it later.
            pendingSeekMs.value = targetMs
            writeCurrentMs(currentMs, targetMs)
            // Only a request made after opening (a tapped segment) starts the player.
            if (seekRequestId > 0 && cleanUrl.isNotBlank() && !readIsPreparing(isPreparing)) {
                playWhenSeekCompletes.value = true
                // The isPreparing check above keeps a tap on a segment during preparation from
                // building a second player.
                start()
            }
        }
    }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFECDFD0)),
    ) {
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = if (compact) 6.dp else 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The icon button and the text button both call start, so either one toggles play
                // and pause in the same way.
                IconButton(onClick = start, modifier = Modifier.testTag("audioPlayback.$cacheKey.play")) {
                    AudioPlaybackBlockIndicator(cleanUrl, isPreparing, isPlaying)()
                }
                Column(Modifier.weight(1f)) {
                    Text(title, color = hopuInk, style = hopuFontSubheadline, fontWeight = FontWeight.SemiBold)
                    if (showTime) {
                        // Both times are cut to whole seconds, so 1999 ms shows as 00:01.
                        Text(
                            "${formatPlaybackTime(currentMs.intValue)} / ${formatPlaybackTime(readDurationMs(durationMs))}",
                            modifier = Modifier.testTag("audioPlayback.$cacheKey.time"),
                            color = hopuWarmGray,
                            style = hopuFontCaption,
                        )
                    }
                }
                if (!compact) {
                    TextButton(onClick = start) { with(AudioPlaybackBlockLabel(isPreparing, isPlaying)) { invoke() } }
                }
            }
            // The seek bar is left out when there is no URL to play.
            if (showSeekBar && cleanUrl.isNotBlank()) {
                // The duration is raised to at least 1 so an unknown duration of 0 still gives the
                // range 0f..1f, and the value is clamped into that range.
                Slider(
                    value = currentMs.intValue
                        .toFloat()
                        .coerceIn(0f, readDurationMs(durationMs).coerceAtLeast(1).toFloat()),
                    onValueChange = AudioPlaybackBlockUpdateSliderValue(
                        onPositionChange,
                        isUserDragging,
                        durationMs,
                        currentMs,
                    ),
                    onValueChangeFinished = AudioPlaybackBlockFinishSliderChange(
                        isPrepared,
                        player,
                        currentMs,
                        onPositionChange,
                        durationMs,
                        isPlaying,
                        isUserDragging,
                        isSeekInProgress,
                        pendingSeekMs,
                        playWhenSeekCompletes,
                        playbackError,
                        audioManager,
                        audioFocusRequest,
                    ),
                    valueRange = 0f..readDurationMs(durationMs).coerceAtLeast(1).toFloat(),
                    colors = SliderDefaults.colors(thumbColor = hopuPrimary, activeTrackColor = hopuPrimary),
                    modifier = Modifier.fillMaxWidth().testTag("audioPlayback.$cacheKey.slider"),
                )
            }
            // A player error takes precedence over the missing-audio text; with a URL and no
            // error, nothing is shown.
            val error = playbackError.value ?: missingAudioText.takeIf { cleanUrl.isBlank() }
            error?.let { message ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        message,
                        Modifier.weight(1f).testTag("audioPlayback.$cacheKey.error"),
                        color = hopuDanger,
                        style = hopuFontCaption,
                    )
                    // Retry is offered only when there is a URL to load.
                    if (cleanUrl.isNotBlank()) {
                        TextButton(onClick = AudioPlaybackBlockPlaybackStartRetry(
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
                            onPositionChange,
                            audioManager,
                            audioFocusRequest,
                            isUserDragging,
                            pendingSeekMs,
                            isPreparing,
                            preparationJob,
                            context,
                        )) { Text("重试") }
                    }
                }
            }
        }
    }
}

/**
 * Pause when playing; otherwise prepare the player once (then seek to any kept position) and play, from the start again
 * after the end.
 */
internal fun startPlayback(
    cleanUrl: String,
    missingAudioText: String,
    playbackScope: CoroutineScope,
    playbackError: MutableState<String?>,
    player: MutableState<MediaPlayer?>,
    isPrepared: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    isSeekInProgress: MutableState<Boolean>,
    currentMs: MutableIntState,
    durationMs: MutableIntState,
    playWhenSeekCompletes: MutableState<Boolean>,
    onPositionChanged: (Int) -> Unit,
    audioManager: AudioManager,
    audioFocusRequest: MutableState<AudioFocusRequest?>,
    isUserDragging: MutableState<Boolean>,
    pendingSeekMs: MutableState<Int>,
    isPreparing: MutableState<Boolean>,
    preparationJob: MutableState<Job?>,
    context: Context,
) {
    // With no URL only the missing-audio text is shown, and no player is created.
    if (cleanUrl.isBlank()) {
        playbackError.value = missingAudioText
        return
    }
    // A tap while preparing is ignored, so a second MediaPlayer is never built during preparation.
    if (readIsPreparing(isPreparing)) return
    // A player counts here only once its prepared flag is set.
    val prepared = readPlayer(player)?.takeIf { readIsPrepared(isPrepared) }
    if (prepared != null) {
        // Within 200 ms of the end counts as finished: with a duration of 60000, a position of
        // 59850 is at least 59800, so playback restarts from 0.
        val action = when {
            readIsPlaying(isPlaying) -> AudioPlaybackPreparedAction.Pause
            readCurrentMs(currentMs) >= readDurationMs(
                durationMs
            ) - 200 -> AudioPlaybackPreparedAction.RestartFromBeginning
            else -> AudioPlaybackPreparedAction.Resume
        }
        when (action) {
            AudioPlaybackPreparedAction.Pause -> {
                // A failed pause is ignored; the state still shows paused and focus is released.
                runCatching { prepared.pause() }
                isPlaying.value = false
                abandonPlaybackFocus(audioManager, audioFocusRequest)
            }
            // Restarting seeks to 0 with autoPlay set, so the seek-complete listener starts
            // playback.
            AudioPlaybackPreparedAction.RestartFromBeginning, AudioPlaybackPreparedAction.ResumeAfterSeek ->
                seekPreparedPlayer(
                    0,
                    true,
                    onPositionChanged,
                    player,
                    durationMs,
                    isPlaying,
                    currentMs,
                    isUserDragging,
                    isSeekInProgress,
                    pendingSeekMs,
                    playWhenSeekCompletes,
                    playbackError,
                    audioManager,
                    audioFocusRequest,
                )
            // Resuming asks for audio focus again, because a pause gave it up.
            AudioPlaybackPreparedAction.Resume -> playPrepared(
                prepared,
                isPlaying,
                playbackError,
                audioManager,
                audioFocusRequest,
            )
        }
        return
    }
    // An earlier error is cleared before a fresh load is tried.
    playbackError.value = null
    isPreparing.value = true
    val media = MediaPlayer()
    // The player is stored before setup so the error listener and the polling loop can find it and
    // clear it.
    writePlayer(player, media)
    runCatching {
        media.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        media.setOnPreparedListener { mp ->
            isPreparing.value = false
            isPrepared.value = true
            // The player's own duration replaces the given one only when it is positive.
            if (mp.duration > 0) durationMs.intValue = mp.duration
            val pending = pendingSeekMs.value
            // A kept position of 0 or less plays from the start without a seek.
            if (pending > 0) {
                seekPreparedPlayer(
                    pending,
                    true,
                    onPositionChanged,
                    player,
                    durationMs,
                    isPlaying,
                    currentMs,
                    isUserDragging,
                    isSeekInProgress,
                    pendingSeekMs,
                    playWhenSeekCompletes,
                    playbackError,
                    audioManager,
                    audioFocusRequest,
                )
            } else {
                playPrepared(mp, isPlaying, playbackError, audioManager, audioFocusRequest)
            }
        }
        // The seek-complete listener records the position the player actually reached, which can
        // differ from the target, and starts playback only when a seek asked for it; the flag is
        // cleared afterwards.
        media.setOnSeekCompleteListener { mp ->
            isSeekInProgress.value = false
            pendingSeekMs.value = -1
            writeCurrentMs(currentMs, mp.currentPosition)
            if (playWhenSeekCompletes.value) playPrepared(mp, isPlaying, playbackError, audioManager, audioFocusRequest)
            playWhenSeekCompletes.value = false
        }
        // At the end the position is set to the duration, so the next start restarts from 0; the
        // listener also reports whole seconds and releases focus.
        media.setOnCompletionListener {
            isPlaying.value = false
            writeCurrentMs(currentMs, readDurationMs(durationMs))
            onPositionChanged(readDurationMs(durationMs) / 1000)
            abandonPlaybackFocus(audioManager, audioFocusRequest)
        }
        // The error listener releases the player and clears it, so the next start builds a new
        // one. Returning true marks the error as handled, so MediaPlayer does not call the
        // completion listener as well.
        media.setOnErrorListener { _, what, _ ->
            isPreparing.value = false
            isPlaying.value = false
            isPrepared.value = false
            playbackError.value = "录音播放失败（$what），请重试"
            runCatching { media.release() }
            writePlayer(player, null)
            true
        }
        // A failure in setDataSource or in any setup call above is caught by runCatching.
        media.setDataSource(cleanUrl)
        // prepareAsync returns at once; the prepared listener runs later.
        media.prepareAsync()
    }.onFailure {
        isPreparing.value = false
        playbackError.value = "录音加载失败，请重试"
        runCatching { media.release() }
        writePlayer(player, null)
        // After a setup failure the function returns, so no polling loop is started.
        return
    }
    // Follows the position while playing; cancelled with the block.
    writePreparationJob(preparationJob, playbackScope.launch {
        // The loop stops when the player is cleared or when the scope is cancelled.
        while (isActive) {
            delay(250)
            val mp = readPlayer(player) ?: break
            // Polling is skipped while the user drags or a seek runs, so the dragged value or the
            // seek target is not overwritten.
            if (readIsPlaying(isPlaying) && !isUserDragging.value && !isSeekInProgress.value) {
                // If reading the position throws, the last known position is kept.
                val position = runCatching { mp.currentPosition }.getOrDefault(readCurrentMs(currentMs))
                // The callback fires only when the whole second changes: 1900 to 2150 reports 2,
                // and 2150 to 2400 reports nothing.
                if (position / 1000 != readCurrentMs(currentMs) / 1000) onPositionChanged(position / 1000)
                writeCurrentMs(currentMs, position)
            }
        }
    })
}

/**
 * Takes audio focus and then starts the prepared player; an error message is shown if either step
 * fails.
 */
private fun playPrepared(
    mp: MediaPlayer,
    isPlaying: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    audioManager: AudioManager,
    audioFocusRequest: MutableState<AudioFocusRequest?>,
) {
    // The focus request is built once and reused until it is abandoned. It asks for transient
    // focus, and its listener is bound to the player that built it.
    val request = audioFocusRequest.value ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        .setOnAudioFocusChangeListener { change ->
            if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Only a full or transient loss pauses playback; other changes, such as a loss
                // that allows ducking or a regain, are ignored, so playback never resumes on its
                // own.
                runCatching { mp.pause() }
                isPlaying.value = false
            }
        }
        .build().also { audioFocusRequest.value = it }
    // Only a refused request stops playback here; any other result goes on to start the player.
    if (audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
        playbackError.value = "其他应用正在播放，暂时无法播放录音"
        return
    }
    // A successful start also clears any earlier error message.
    runCatching { mp.start() }
        .onSuccess { isPlaying.value = true; playbackError.value = null }
        .onFailure { playbackError.value = "录音播放失败，请重试" }
}

/** Seeks a prepared player to [targetMs] (within the duration); playback follows when [autoPlay]. */
internal fun seekPreparedPlayer(
    targetMs: Int,
    autoPlay: Boolean,
    onPositionChanged: (Int) -> Unit,
    player: MutableState<MediaPlayer?>,
    durationMs: MutableIntState,
    isPlaying: MutableState<Boolean>,
    currentMs: MutableIntState,
    isUserDragging: MutableState<Boolean>,
    isSeekInProgress: MutableState<Boolean>,
    pendingSeekMs: MutableState<Int>,
    playWhenSeekCompletes: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    audioManager: AudioManager,
    audioFocusRequest: MutableState<AudioFocusRequest?>,
) {
    // Without a player there is nothing to seek, so the call does nothing.
    val mp = readPlayer(player) ?: return
    // Clamped to the duration: with a duration of 60000, a target of 90000 becomes 60000 and -5
    // becomes 0.
    val target = audioSeekTargetMs(targetMs, readDurationMs(durationMs))
    // Ending the drag here lets polling resume once the seek has finished.
    writeIsUserDragging(isUserDragging, false)
    isSeekInProgress.value = true
    pendingSeekMs.value = target
    // A player that is already playing keeps playing after the seek even when autoPlay is false.
    playWhenSeekCompletes.value = autoPlay || readIsPlaying(isPlaying)
    // The target is shown and reported at once, before the player confirms the seek.
    writeCurrentMs(currentMs, target)
    onPositionChanged(target / 1000)
    // A failed seek clears the in-progress mark so polling can resume, and shows an error.
    runCatching { mp.seekTo(target) }.onFailure {
        isSeekInProgress.value = false
        playbackError.value = "录音定位失败，请重试"
    }
}

/**
 * The request is forgotten after it is abandoned, so the next playPrepared builds a new request
 * whose listener is bound to the current player.
 */
internal fun abandonPlaybackFocus(audioManager: AudioManager, audioFocusRequest: MutableState<AudioFocusRequest?>) {
    audioFocusRequest.value?.let { runCatching { audioManager.abandonAudioFocusRequest(it) } }
    audioFocusRequest.value = null
}

/** A position within 0…duration (an unknown duration of 0 keeps any non-negative position). */
internal fun audioSeekTargetMs(valueMs: Int, durationMs: Int): Int = if (durationMs > 0) valueMs.coerceIn(0, durationMs)
    else valueMs.coerceAtLeast(0)

/** 83500 gives "01:23"; an hour or more shows hours: 3725000 gives "1:02:05". */
internal fun formatPlaybackTime(ms: Int): String {
    // Negative input shows 00:00, and partial seconds are dropped: 59999 gives "00:59".
    val total = ms.coerceAtLeast(0) / 1000
    // Below an hour the minutes stay under 60, and from 3600 seconds on the hours field is added.
    return if (total >= 3600) "%d:%02d:%02d".format(total / 3600, total % 3600 / 60, total % 60)
        else "%02d:%02d".format(total / 60, total % 60)
}

/**
 * Plain accessors over the Compose states; reads made during composition, such as readDurationMs
 * in the seek bar, cause recomposition when the value changes.
 */
internal fun readPlayer(state: MutableState<MediaPlayer?>): MediaPlayer? = state.value
internal fun writePlayer(state: MutableState<MediaPlayer?>, value: MediaPlayer?) { state.value = value }
internal fun readPreparationJob(state: MutableState<Job?>): Job? = state.value
internal fun writePreparationJob(state: MutableState<Job?>, value: Job?) { state.value = value }
internal fun readIsPrepared(state: MutableState<Boolean>): Boolean = state.value
internal fun readIsPreparing(state: MutableState<Boolean>): Boolean = state.value
internal fun readIsPlaying(state: MutableState<Boolean>): Boolean = state.value
internal fun writeIsUserDragging(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * currentMs and durationMs both hold milliseconds; callers divide by 1000 wherever whole seconds
 * are reported.
 */
internal fun readCurrentMs(state: MutableIntState): Int = state.intValue
internal fun writeCurrentMs(state: MutableIntState, value: Int) { state.intValue = value }
internal fun readDurationMs(state: MutableIntState): Int = state.intValue
