/*
 * Fetches the transcript page around a given second of the recording and merges it into the loaded
 * segments in Compose state. The segments stay unchanged if the request fails.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

private suspend fun loadRecordingTranscriptAround(
    session: AppSession,
    recording: HopuRecordingDTO,
    aroundSeconds: Int,
    done: () -> Unit,
    openedRecordingTranscript: MutableState<List<HopuTranscriptSegmentDTO>>
) {
    runCatching {
        val current = openedRecordingTranscript.value
        val page = session.api.recordingTranscriptAround(recording.id, aroundSeconds)
        openedRecordingTranscript.value = mergeTranscriptPages(current, page.items)
    }
    // Called whether or not the fetch succeeded.
    done()
}
