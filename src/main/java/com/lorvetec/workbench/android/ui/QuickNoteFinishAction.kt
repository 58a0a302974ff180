/*
 * Wraps quickNoteSpeechCaptureFinishListening in a parameterless callback, so a finish control can
 * stop quick-note listening. The callback uses the recorder and state holders captured when it was
 * built.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.audio.AndroidStreamingPcmRecorder
import kotlinx.coroutines.CompletableDeferred

private fun quickNoteFinishAction(
    recorder: AndroidStreamingPcmRecorder,
    isListening: MutableState<Boolean>,
    message: MutableState<String>,
    releaseSignal: MutableState<CompletableDeferred<Boolean>?>,
    isFinalizing: MutableState<Boolean>,
): () -> Unit = {
    quickNoteSpeechCaptureFinishListening(
        recorder = recorder,
        isListening = isListening,
        message = message,
        releaseSignal = releaseSignal,
        isFinalizing = isFinalizing,
        true,
    )
}
