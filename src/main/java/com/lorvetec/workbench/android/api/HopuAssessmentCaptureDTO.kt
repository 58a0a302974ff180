/*
 * Serializable capture data: a dentition stage, a no-issue confirmation flag and a list of photos.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * When decoding, the defaulted fields may be missing, but dentitionStage must be present.
 */
@Serializable
data class HopuAssessmentCaptureDTO(
    val dentitionStage: String,
    val noIssueConfirmed: Boolean = false,
    val photos: List<HopuAssessmentCapturePhotoDTO> = emptyList(),
)
