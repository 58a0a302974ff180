/*
 * Builds a tap-style toggle for voice capture. Each call of the returned lambda either finishes a
 * capture in progress or starts a new one. It decides from isListening as it stands when the
 * lambda runs, not when it was built. All state holders and callbacks are captured by the lambda
 * and passed straight to the start or finish helper.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuAssistantVoiceRecognitionDTO
import com.lorvetec.workbench.android.audio.AndroidStreamingPcmRecorder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/**
 * The lambda ends with true whichever branch ran, so the Boolean that
 * quickNoteSpeechCaptureStartListening returns never reaches the caller.
 */
internal fun quickNoteSpeechCaptureToggle(
    isListening: MutableState<Boolean>,
    recorder: AndroidStreamingPcmRecorder,
    message: MutableState<String>,
    releaseSignal: MutableState<CompletableDeferred<Boolean>?>,
    isFinalizing: MutableState<Boolean>,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    initialText: String,
    scope: CoroutineScope,
    baseText: MutableState<String>,
    latestTranscript: MutableState<String>,
    activeFrames: MutableState<Channel<ByteArray>?>,
    onStartVoiceStream: suspend () -> HopuAssistantVoiceRecognitionDTO,
    onCancelVoiceStream: suspend (String) -> Unit,
    onFinishVoiceStream: suspend (String) -> HopuAssistantVoiceRecognitionDTO,
    onTranscript: (String) -> Unit,
    onVoiceStreamResult: suspend (String) -> HopuAssistantVoiceRecognitionDTO,
    onCommit: (String) -> Unit,
    onAppendVoiceStreamChunk: suspend (String, Int, ByteArray) -> HopuAssistantVoiceRecognitionDTO,
    streamJob: MutableState<Job?>,
): () -> Boolean =
    {
        if (quickNoteSpeechCaptureIsListening(isListening)) {
            // Finishing takes only the recorder and the listening, message, release-signal and
            // finalizing holders, the same set the pointer loop passes on release.
            quickNoteSpeechCaptureFinishListening(
                recorder = recorder,
                isListening = isListening,
                message = message,
                releaseSignal = releaseSignal,
                isFinalizing = isFinalizing,
            )
        } else {
            // Starting gets every holder and callback. Because releaseSignal, isListening and
            // isFinalizing are shared with the finish branch, a later call of the lambda sees
            // whatever this call left in them.
            quickNoteSpeechCaptureStartListening(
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
        }
        true
    }
