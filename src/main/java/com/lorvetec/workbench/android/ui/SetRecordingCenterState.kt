/*
 * Callback that stores whatever RecordingState it is given in the shared Recordings state, unlike
 * the session opener, which always writes Transcribing.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.RecordingState

private class SetRecordingCenterState(
    private val recordingCenterStateDelegate: MutableState<RecordingState>,
) : (RecordingState) -> Unit {
    override fun invoke(state: RecordingState) {
        recordingCenterStateDelegate.value = state
    }

}
