/*
 * Fetches the transcript segments around a given second of a recording and merges them into the
 * shared segment list. Any exception is swallowed by runCatching, which leaves the list unchanged.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadTranscriptAround(
    done: () -> Unit,
    session: AppSession,
    dto: HopuRecordingDTO,
    aroundSeconds: Int,
    transcriptSegments: MutableState<List<HopuTranscriptSegmentDTO>>,
) {
    runCatching {
        // Merge onto the segments known before the request was sent
        val existing = transcriptSegments.value
        val page = session.api.recordingTranscriptAround(
            recordingId = dto.id,
            aroundSeconds = aroundSeconds,
        )
        transcriptSegments.value = mergeTranscriptPages(existing, page.items)
    }
    // This runs after both success and failure.
    done()
}
