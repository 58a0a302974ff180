/*
 * Applies a newly chosen recording range, clearing what belonged to the old range only when the
 * range really changes.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingOverviewDTO
import com.lorvetec.workbench.android.api.RecordingRange

private class RecordingRangeChange(
    private val recordingRange: MutableState<RecordingRange>,
    private val recordingOverview: MutableState<HopuRecordingOverviewDTO?>,
    private val recordingOverviewError: MutableState<String?>,
    private val recordingPage: MutableIntState,
) : (com.lorvetec.workbench.android.api.RecordingRange) -> Unit {
    override fun invoke(range: com.lorvetec.workbench.android.api.RecordingRange) {
        // Choosing the range already held does nothing, so the loaded overview and current page
        // survive a repeated selection.
        if (readRecordingRange(recordingRange) != range) {
            writeRecordingOverview(recordingOverview, null)
            writeRecordingOverviewError(recordingOverviewError, null)
            writeRecordingPage(recordingPage, 1)
            // The range is written last, after the overview and its error are cleared and the page
            // is reset to 1.
            writeRecordingRange(recordingRange, range)
        }
    }
}
