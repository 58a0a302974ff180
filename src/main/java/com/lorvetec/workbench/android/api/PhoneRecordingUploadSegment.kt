/*
 * Describes one recorded audio segment for upload as a serializable record; both extra factory
 * forms map their arguments position by position and always leave the checksum null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Serialization uses only the primary constructor's properties, so checksumSHA256 may be missing
 * from decoded input and then falls back to null.
 */
@Serializable
data class PhoneRecordingUploadSegment(
    val id: String,
    val index: Int,
    val sessionId: String,
    val filePath: String,
    val durationSeconds: Int,
    val checksumSHA256: String? = null,
) {
    /** The phone-segment form of ui/PhoneSegmentUploader. */
    constructor(segmentId: String, sequence: Int, phoneSessionId: String, localPath: String, durationSeconds: Int) :
        this(segmentId, sequence, phoneSessionId, localPath, durationSeconds, null)

    /**
     * The session field here receives a meeting id, not a phone session id.
     */
    companion object {
        /** The meeting-segment form of ui/RecordingUploadSegmentUpload: the meeting id stands as the session. */
        operator fun invoke(
            clientSegmentId: String,
            sequence: Int,
            meetingId: String,
            path: String,
            durationSeconds: Int,
        ) =
            PhoneRecordingUploadSegment(clientSegmentId, sequence, meetingId, path, durationSeconds, null)
    }
}
