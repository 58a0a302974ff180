/*
 * Fetches the next page of a recording's transcript and merges it into the shared timeline
 * transcript, then calls afterLoad.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadRecordingTranscript(
    session: AppSession,
    recording: HopuRecordingDTO,
    timelineRecordingTranscript: MutableState<List<HopuTranscriptSegmentDTO>>,
    afterLoad: () -> Unit
) {
    // Any failure is swallowed and leaves the state unchanged, and afterLoad still runs.
    runCatching {
        // A null detail transcript counts as zero: 5 detail segments plus 20 cached ones give an
        // offset of 25.
        val detailCount = recording.transcript.orEmpty().size
        val cacheKnownCount = timelineRecordingTranscript.value.size
        // Next page starts after both the detail segments and the already loaded ones
        val loadedCount = detailCount + cacheKnownCount
        val existing = timelineRecordingTranscript.value
        val transcript = session.api.recordingTranscript(
            recording.id,
            loadedCount
        )
        timelineRecordingTranscript.value = mergeTranscriptPages(existing, transcript.items)
    }
    afterLoad()
}
