/*
 * Builds the disposal callback for a quick-note capture effect, which runs when the effect leaves
 * composition. It resets the busy flag and stop action first, then shuts down capture through the
 * shared holders.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.audio.AndroidStreamingPcmRecorder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

private fun DisposableEffectScope.quickNoteDisposable(
    onBusyChange: (Boolean) -> Unit,
    onStopAvailable: (() -> Unit) -> Unit,
    recorder: AndroidStreamingPcmRecorder,
    quickNoteActiveFrames: MutableState<out Channel<*>?>,
    quickNoteReleaseSignal: MutableState<CompletableDeferred<Boolean>?>,
    quickNoteStreamJob: MutableState<Job?>,
): DisposableEffectResult = onDispose {
    // Null holders are skipped. Completing the release signal with true wakes any code awaiting it
    // before the stream job is cancelled.
    onBusyChange(false)
    onStopAvailable(quickNoteNoOpAction)
    recorder.cancel()
    quickNoteActiveFrames.value?.close()
    quickNoteReleaseSignal.value?.complete(true)
    quickNoteStreamJob.value?.cancel()
}
