/*
 * Fetches the transcript page around a given second of a recording and merges it with the segments
 * already held. Segments are read and written through the getter and setter pair. runCatching
 * swallows any failure in the fetch or merge and leaves the segments unchanged. done is called
 * whether or not the reload succeeded.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun reloadTranscriptAround(
    session: AppSession,
    recording: HopuRecordingDTO,
    aroundSeconds: Int,
    setClaimTranscriptSegments: (List<HopuTranscriptSegmentDTO>) -> Unit,
    getClaimTranscriptSegments: () -> List<HopuTranscriptSegmentDTO>,
    done: () -> Unit
) {
    runCatching {
        val current = getClaimTranscriptSegments()
        val page = session.api.recordingTranscriptAround(recording.id, aroundSeconds)
        setClaimTranscriptSegments(mergeTranscriptPages(current, page.items))
    }
    done()
}
