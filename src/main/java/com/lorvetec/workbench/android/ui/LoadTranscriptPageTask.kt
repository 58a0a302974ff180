/*
 * Loads the next transcript page for a recording and merges it into the segments already claimed.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadTranscriptPageTask(
    done: () -> Unit,
    recording: HopuRecordingDTO,
    session: AppSession,
    claimTranscriptSegments: MutableState<List<HopuTranscriptSegmentDTO>>,
) {
    runCatching {
        // Next page starts after the inline transcript plus the segments already loaded.
        val offset = recording.transcript.orEmpty().size + claimTranscriptSegments.value.size
        // before is read before the suspend call, so the merge uses the same list the offset was
        // computed from.
        val before = claimTranscriptSegments.value
        val page = session.api.recordingTranscript(recording.id, offset)
        claimTranscriptSegments.value = mergeTranscriptPages(before, page.items)
    }
    // Sits outside runCatching, so done runs even when the request fails, and the segments are
    // left unchanged.
    done()
}
