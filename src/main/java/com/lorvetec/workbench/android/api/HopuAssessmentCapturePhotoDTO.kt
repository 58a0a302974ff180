/*
 * Holds one captured photo's data with its findings; only id and url have no defaults.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing from the input and then become null or an
 * empty list.
 */
@Serializable
data class HopuAssessmentCapturePhotoDTO(
    val id: String,
    val url: String,
    val angle: String? = null,
    val objectKey: String? = null,
    val thumbnailUrl: String? = null,
    val thumbnailObjectKey: String? = null,
    val findings: List<HopuAssessmentCaptureFindingDTO> = emptyList()
)
