/*
 * Loads the transcript page around a given second of a recording, merges it into the segments
 * already loaded, and then calls done.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

suspend fun loadRecordingTranscriptAround(
    done: () -> Unit,
    session: AppSession,
    recording: HopuRecordingDTO,
    aroundSeconds: Int,
    timelineRecordingTranscript: MutableState<List<HopuTranscriptSegmentDTO>>,
) {
    // Every failure, cancellation included, is caught here, so done runs whether or not the merge
    // happened.
    runCatching {
        val existing = timelineRecordingTranscript.value
        val page = session.api.recordingTranscriptAround(recording.id, aroundSeconds)
        timelineRecordingTranscript.value = mergeTranscriptPages(existing, page.items)
    }
    done()
}
