/*
 * Wraps a reload of the recording overview as a no-argument function: each call launches
 * loadRecordingOverview in the held coroutine scope with the same gate, range, loading, error,
 * session and overview states.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingOverviewDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RecordingOverviewReload(
    private val scope: CoroutineScope,
    private val overviewRequestGate: RecordingRequestGate,
    private val recordingRange: MutableState<com.lorvetec.workbench.android.api.RecordingRange>,
    private val overviewLoading: MutableState<Boolean>,
    private val overviewError: MutableState<String?>,
    private val session: AppSession,
    private val recordingOverview: MutableState<HopuRecordingOverviewDTO?>,
) : () -> Unit {
    override fun invoke() {
        // The coroutine is launched and not awaited, so invoke returns at once; calling it twice
        // starts two loads side by side.
        scope.launch {
            loadRecordingOverview(
                overviewRequestGate = overviewRequestGate,
                recordingRange = recordingRange,
                overviewLoading = overviewLoading,
                overviewError = overviewError,
                session = session,
                recordingOverview = recordingOverview,
            )
        }
    }
}
