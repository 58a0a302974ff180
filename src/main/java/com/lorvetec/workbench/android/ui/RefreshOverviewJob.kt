/*
 * Forwards a recording-overview reload, with its range, gate, loading, error and result holders,
 * to loadRecordingOverview.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingOverviewDTO
import com.lorvetec.workbench.android.api.RecordingRange
import com.lorvetec.workbench.android.session.AppSession

suspend fun refreshOverviewJob(
    silent: Boolean,
    recordingOverviewRequestGate: RecordingRequestGate,
    recordingRange: MutableState<RecordingRange>,
    recordingOverviewLoading: MutableState<Boolean>,
    recordingOverviewError: MutableState<String?>,
    session: AppSession,
    recordingOverview: MutableState<HopuRecordingOverviewDTO?>,
) {
    // Positional call: silent moves from first to last, so keep this order matched to
    // loadRecordingOverview.
    loadRecordingOverview(recordingOverviewRequestGate, recordingRange, recordingOverviewLoading, recordingOverviewError, session, recordingOverview, silent)
}
