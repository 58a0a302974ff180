/*
 * Maps a recording queue to a copy in which any segment whose id matches the given segment is
 * replaced.
 */
package com.lorvetec.workbench.android.audio

private class ResetDirectUploadIdentity(
    private val segment: ReliableRecordingSegment,
    private val replacement: ReliableRecordingSegment,
) : (ReliableRecordingQueue) -> ReliableRecordingQueue {
    override fun invoke(queue: ReliableRecordingQueue): ReliableRecordingQueue {
        return queue.copy(
            segments = queue.segments.map { current ->
                if (current.id == segment.id) replacement else current
            },
        )
    }
}
