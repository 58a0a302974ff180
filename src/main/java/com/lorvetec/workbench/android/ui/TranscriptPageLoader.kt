/*
 * Requests the next page of a recording's transcript and merges it into the shared segment list.
 * Failures are swallowed, and done is called in every case.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadNextTranscriptPage(
    done: () -> Unit,
    session: AppSession,
    dto: HopuRecordingDTO,
    detail: MutableState<HopuRecordingDTO?>,
    transcriptSegments: MutableState<List<HopuTranscriptSegmentDTO>>,
) {
    runCatching {
        // Prefers the loaded detail over the passed dto when counting the embedded transcript.
        val detailWithFullTranscript = detail.value ?: dto
        // For example, 20 embedded segments plus 30 loaded segments gives offset 50. A null
        // transcript counts as 0.
        val nextOffset = (detailWithFullTranscript.transcript?.size ?: 0) + transcriptSegments.value.size
        // Merge onto the segments known before the request was sent
        val existing = transcriptSegments.value
        val page = session.api.recordingTranscript(
            recordingId = dto.id,
            offset = nextOffset,
        )
        transcriptSegments.value = mergeTranscriptPages(existing, page.items)
    }
    done()
}
