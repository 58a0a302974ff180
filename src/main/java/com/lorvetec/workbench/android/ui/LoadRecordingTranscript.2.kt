/*
 * Loads the next transcript page for a recording and merges it into the pages already held in
 * Compose state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

private suspend fun loadRecordingTranscript(
    recording: HopuRecordingDTO,
    session: AppSession,
    done: () -> Unit,
    openedRecordingTranscript: MutableState<List<HopuTranscriptSegmentDTO>>
) {
    runCatching {
        // Next page starts after the embedded segments plus the pages loaded so far.
        val offset = recording.transcript.orEmpty().size + openedRecordingTranscript.value.size
        // The pre-fetch list is what the new page is merged onto.
        val current = openedRecordingTranscript.value
        val page = session.api.recordingTranscript(recording.id, offset)
        openedRecordingTranscript.value = mergeTranscriptPages(current, page.items)
    }
    // Called after success or failure; errors are swallowed and state stays unchanged.
    done()
}
