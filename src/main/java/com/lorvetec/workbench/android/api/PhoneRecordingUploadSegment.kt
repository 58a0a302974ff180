package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Decoding requires every field except checksumSHA256, which defaults to null when absent.
 */
@Serializable
data class PhoneRecordingUploadSegment(
    val id: String,
    val index: Int,
    val sessionId: String,
    val filePath: String,
    val durationSeconds: Int,
    val checksumSHA256: String? = null,
)
