/*
 * Fetches the next page of a recording's transcript, merges it into the timeline transcript state,
 * and then calls done.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

suspend fun appendRecordingTranscript(
    done: () -> Unit,
    recording: HopuRecordingDTO,
    session: AppSession,
    timelineRecordingTranscript: MutableState<List<HopuTranscriptSegmentDTO>>,
) {
    // Other errors are swallowed so done still runs, but a CancellationException is rethrown,
    // which skips done.
    runCatching {
        val segments = recording.transcript.orEmpty()
        // The offset counts segments embedded in the recording plus those already loaded, so 20
        // embedded and 40 loaded request from 60.
        val offset = segments.size + timelineRecordingTranscript.value.size
        val existing = timelineRecordingTranscript.value
        val page = session.api.recordingTranscript(
            recording.id,
            offset,
        )
        timelineRecordingTranscript.value = mergeTranscriptPages(existing, page.items)
    }.onFailure { if (it is CancellationException) throw it }
    done()
}
