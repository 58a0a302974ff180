/*
 * Describes one recording segment and its upload bookkeeping as an immutable record that
 * kotlinx.serialization can encode; changing it means creating a new instance, for example with
 * copy.
 */
package com.lorvetec.workbench.android.audio

import kotlinx.serialization.Serializable

/**
 * Only the first five fields are required. A new segment starts PENDING and unblocked, with zero
 * retries and zero validation failures, and its nullable fields start as null.
 */
@Serializable
data class ReliableRecordingSegment(
    val id: String,
    val sessionId: String,
    val index: Int,
    val fileName: String,
    val durationSeconds: Int,
    val state: SegmentUploadState = SegmentUploadState.PENDING,
    val retryCount: Int = 0,
    val uploadBlocked: Boolean = false,
    val uploadError: String = "",
    val declaredSHA256: String? = null,
    val sizeBytes: Long? = null,
    val overlapSeconds: Int? = null,
    val filename: String? = null,
    val contentType: String? = null,
    val usesDirectUpload: Boolean? = null,
    val contentValidationFailures: Int = 0,
    val manualReviewRequired: Boolean = false,
)
