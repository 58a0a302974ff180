/*
 * Turns a finished audio capture into form state, storing the file and copying its absolute path
 * into the path field.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.audio.CapturedAudio
import java.io.File

/**
 * Duration is stored as text, for example 42 becomes "42".
 */
internal fun meetingCaptureResult(meetingSegmentFile: MutableState<File?>, meetingSegmentPath: MutableState<String>, meetingDuration: MutableState<String>): (CapturedAudio) -> Unit = { captured ->
    meetingSegmentFile.value = captured.file
    meetingSegmentPath.value = captured.file.absolutePath
    meetingDuration.value = captured.durationSeconds.toString()
}
