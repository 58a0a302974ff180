/*
 * Loads the transcript segments around a given second of a recording and merges them into the
 * shared transcript state, with no offset taken from what is already loaded.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadRecordingTranscriptAround(
    session: AppSession,
    recording: HopuRecordingDTO,
    aroundSeconds: Int,
    timelineRecordingTranscript: MutableState<List<HopuTranscriptSegmentDTO>>,
    afterLoad: () -> Unit
) {
    runCatching {
        // The list is captured before the request, so the merge uses the state as it was when the
        // call began.
        val existing = timelineRecordingTranscript.value
        val transcript = session.api.recordingTranscriptAround(
            recording.id,
            aroundSeconds
        )
        timelineRecordingTranscript.value = mergeTranscriptPages(existing, transcript.items)
    }
    // This runs on success and failure alike, because runCatching discards the error.
    afterLoad()
}
