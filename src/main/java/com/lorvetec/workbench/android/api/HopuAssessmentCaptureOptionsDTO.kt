/*
 * Carries the choices and limits for capturing an assessment: issue tags, regions, permanent and
 * deciduous teeth, an area label and a photo cap.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization requires every field when decoding.
 */
@Serializable
data class HopuAssessmentCaptureOptionsDTO(
    val issueTagOptions: List<HopuChairsideIssueOptionDTO>,
    val regionOptions: List<HopuChairsideOptionDTO>,
    val toothOptions: List<HopuChairsideOptionDTO>,
    val deciduousToothOptions: List<HopuChairsideOptionDTO>,
    val areaLabel: String,
    val maxPhotos: Int,
)
