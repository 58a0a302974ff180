/*
 * No-argument callback that nulls the three initial-argument states for the Recordings screen
 * (recording id, segment id and seconds) together, so none of them keeps a value from an earlier
 * open.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class ClearRecordingCenterInitialArgs(
    private val recordingCenterInitialRecordingIdDelegate: MutableState<String?>,
    private val recordingCenterInitialSegmentIdDelegate: MutableState<String?>,
    private val recordingCenterInitialSecondsDelegate: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        recordingCenterInitialRecordingIdDelegate.value = null
        recordingCenterInitialSegmentIdDelegate.value = null
        recordingCenterInitialSecondsDelegate.value = null
    }

}
