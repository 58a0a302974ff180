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
  /**
   * The arguments are the recording id, segment id and initial seconds, stored as given with nulls
   * included. The pending session is cleared, and the tab is switched last, after every initial
   * value is set.
   */
  override fun invoke(
    p1: String?,
    p2: String?,
    p3: Int?,
  ) {
    setRecordingCenterState(recordingCenterState, RecordingState.Archived)
    setRecordingCenterInitialRecordingId(recordingCenterInitialRecordingId, p1)
    setRecordingCenterInitialSegmentId(recordingCenterInitialSegmentId, p2)
    setRecordingCenterInitialSeconds(recordingCenterInitialSeconds, p3)
    setRecordingCenterPendingSessionId(recordingCenterPendingSessionId, null)
    setTab(tab, MainTab.Recordings)
  }
}
