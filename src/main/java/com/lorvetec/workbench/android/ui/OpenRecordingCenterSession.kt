/*
 * Callback that takes a session id and points the Recordings screen at that session. It sets the
 * recording state to Transcribing, stores the id as pending and clears the initial recording,
 * segment and seconds arguments. The Recordings tab is selected last, after the other states
 * already hold their new values.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.RecordingState

/**
 * Opens the Recordings tab in Transcribing state for the session [sessionId].
 */
internal class OpenRecordingCenterSession(
    private val recordingCenterStateDelegate: MutableState<RecordingState>,
    private val recordingCenterPendingSessionIdDelegate: MutableState<String?>,
    private val recordingCenterInitialRecordingIdDelegate: MutableState<String?>,
    private val recordingCenterInitialSegmentIdDelegate: MutableState<String?>,
    private val recordingCenterInitialSecondsDelegate: MutableState<Int?>,
    private val tabDelegate: MutableState<MainTab>,
) : (String) -> Unit {
    override fun invoke(sessionId: String) {
        recordingCenterStateDelegate.value = RecordingState.Transcribing
        recordingCenterPendingSessionIdDelegate.value = sessionId
        // Recording, segment and seconds values left from an earlier open are dropped here, so
        // only the pending session id is carried into the tab.
        recordingCenterInitialRecordingIdDelegate.value = null
        recordingCenterInitialSegmentIdDelegate.value = null
        recordingCenterInitialSecondsDelegate.value = null
        tabDelegate.value = MainTab.Recordings
    }

}
