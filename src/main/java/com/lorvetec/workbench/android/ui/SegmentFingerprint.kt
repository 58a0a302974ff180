/*
 * Joins a recording segment's id, state, upload-blocked flag and upload error into one
 * colon-separated string.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.audio.ReliableRecordingSegment

internal fun SegmentFingerprint(segment: ReliableRecordingSegment): String {
    return "${segment.id}:${segment.state}:${segment.uploadBlocked}:${segment.uploadError}"
}
