/*
 * Holds a review's status, summary, findings and evidence as one serializable value.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing a key still decodes, using empty values.
 */
@Serializable
data class HopuFollowupVisitAnalysisReviewDTO(
    val status: String = "",
    val summary: String = "",
    val findings: List<HopuFollowupVisitAnalysisFindingDTO> = emptyList(),
    val evidence: String = "",
)
