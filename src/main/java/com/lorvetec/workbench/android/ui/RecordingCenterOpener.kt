/*
 * Serves as a three-argument callback that opens the recordings tab at a chosen spot. Each call
 * sets the held recording state to Archived. It stores the recording id, segment id and seconds as
 * the initial position, with nulls passed through unchanged. It then clears the pending session id
 * and switches the tab to Recordings as its last step.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.RecordingState

private class RecordingCenterOpener(
    private val recordingCenterState: MutableState<RecordingState>,
    private val recordingCenterInitialRecordingId: MutableState<String?>,
    private val recordingCenterInitialSegmentId: MutableState<String?>,
    private val recordingCenterInitialSeconds: MutableState<Int?>,
    private val recordingCenterPendingSessionId: MutableState<String?>,
    private val tab: MutableState<MainTab>,
): Function3<String?, String?, Int?, Unit> {
  override fun invoke(
    recordingId: String?,
    segmentId: String?,
    seconds: Int?,
  ) {
    setRecordingCenterState(recordingCenterState, RecordingState.Archived)
    setRecordingCenterInitialRecordingId(recordingCenterInitialRecordingId, recordingId)
    setRecordingCenterInitialSegmentId(recordingCenterInitialSegmentId, segmentId)
    setRecordingCenterInitialSeconds(recordingCenterInitialSeconds, seconds)
    setRecordingCenterPendingSessionId(recordingCenterPendingSessionId, null)
    setTab(tab, MainTab.Recordings)
  }
}
