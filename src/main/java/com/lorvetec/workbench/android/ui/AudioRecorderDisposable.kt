/*
 * Compose effect result that cancels the held recorder when the effect leaves composition or its
 * keys change.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lorvetec.workbench.android.audio.AndroidAudioRecorder

private class AudioRecorderDisposable(
    private val recorder: AndroidAudioRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
    }
}
