/*
 * Callback run with a finished capture: it copies the audio file, its absolute path and its
 * duration into three Compose states, so the form shows all three.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.audio.CapturedAudio
import java.io.File

internal class PhoneSegmentCaptured(
    private val phoneSegmentFile: MutableState<File?>,
    private val phoneSegmentPath: MutableState<String>,
    private val phoneDuration: MutableState<String>
) : (CapturedAudio) -> Unit {
    override fun invoke(captured: CapturedAudio) {
        phoneSegmentFile.value = captured.file
        phoneSegmentPath.value = captured.file.absolutePath
        // The duration is kept as its toString text because the state holds a String.
        phoneDuration.value = captured.durationSeconds.toString()
    }
}
