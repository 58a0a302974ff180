/*
 * Runs one press-and-hold voice capture gesture inside a Compose pointer input block. The first
 * pointer down starts listening through quickNoteSpeechCaptureStartListening, and releasing that
 * same pointer ends it through quickNoteSpeechCaptureFinishListening. The state holders, recorder
 * and stream callbacks are passed on unchanged, so both helpers share the same listening,
 * finalizing, message and release-signal state. Finish is reached only after start returned true.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.lorvetec.workbench.android.api.HopuAssistantVoiceRecognitionDTO
import com.lorvetec.workbench.android.audio.AndroidStreamingPcmRecorder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/**
 * Handles a single gesture per call and returns once the tracked pointer lifts or starting fails.
 */
internal suspend fun AwaitPointerEventScope.quickNoteSpeechCapturePointerLoop(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isListening: MutableState<Boolean>,
    isFinalizing: MutableState<Boolean>,
    initialText: String,
    recorder: AndroidStreamingPcmRecorder,
    scope: CoroutineScope,
    baseText: MutableState<String>,
    latestTranscript: MutableState<String>,
    message: MutableState<String>,
    activeFrames: MutableState<Channel<ByteArray>?>,
    releaseSignal: MutableState<CompletableDeferred<Boolean>?>,
    onStartVoiceStream: suspend () -> HopuAssistantVoiceRecognitionDTO,
    onCancelVoiceStream: suspend (String) -> Unit,
    onFinishVoiceStream: suspend (String) -> HopuAssistantVoiceRecognitionDTO,
    onTranscript: (String) -> Unit,
    onVoiceStreamResult: suspend (String) -> HopuAssistantVoiceRecognitionDTO,
    onCommit: (String) -> Unit,
    onAppendVoiceStreamChunk: suspend (String, Int, ByteArray) -> HopuAssistantVoiceRecognitionDTO,
    streamJob: MutableState<Job?>,
) {
    // Because requireUnconsumed is false, a press already consumed by another handler can still
    // start capture. Consuming it keeps other detectors from treating it as a tap.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    if (!quickNoteSpeechCaptureStartListening(
            context = context,
            permissionLauncher = permissionLauncher,
            isListening = isListening,
            isFinalizing = isFinalizing,
            initialText = initialText,
            recorder = recorder,
            scope = scope,
            baseText = baseText,
            latestTranscript = latestTranscript,
            message = message,
            activeFrames = activeFrames,
            releaseSignal = releaseSignal,
            onStartVoiceStream = onStartVoiceStream,
            onCancelVoiceStream = onCancelVoiceStream,
            onFinishVoiceStream = onFinishVoiceStream,
            onTranscript = onTranscript,
            onVoiceStreamResult = onVoiceStreamResult,
            onCommit = onCommit,
            onAppendVoiceStreamChunk = onAppendVoiceStreamChunk,
            streamJob = streamJob,
        )
    ) {
        return
    }
    while (true) {
        val event = awaitPointerEvent()
        // Only the pointer that began the gesture counts. A second finger staying down does not
        // keep capture alive, and an event without the original id reads as released.
        val stillDown = event.changes.any { change -> change.id == down.id && change.pressed }
        // Every change is consumed, not just the tracked one, so moves and extra touches during
        // the hold are not handled elsewhere.
        event.changes.forEach { change -> change.consume() }
        if (!stillDown) {
            quickNoteSpeechCaptureFinishListening(
                recorder = recorder,
                isListening = isListening,
                message = message,
                releaseSignal = releaseSignal,
                isFinalizing = isFinalizing,
            )
            break
        }
    }
}
