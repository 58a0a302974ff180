/*
 * Carries one panoramic image candidate: identifiers, upload time, pixel size and preview.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * imageType and selectionReason default to null, so serialized input may omit them.
 */
@Serializable
data class HopuPanoramicCandidateDTO(
    val candidateId: String,
    val candidateToken: String,
    val uploadedAt: String,
    val imageType: String? = null,
    val width: Int,
    val height: Int,
    val previewDataUrl: String,
    val selectionReason: String? = null,
)
