/*
 * Writes the recording flag it is called with straight into the shared isRecording holder,
 * replacing the previous value.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class VisitRoleRecordingToggle(
    private val isRecording: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override operator fun invoke(recording: Boolean) {
        isRecording.value = recording
    }
}
