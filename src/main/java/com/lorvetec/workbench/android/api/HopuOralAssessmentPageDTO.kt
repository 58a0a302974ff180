package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/** One page of oral assessments (GET oral-assessments?page=true): total counts every match. */
@Serializable
data class HopuOralAssessmentPageDTO(
    val items: List<HopuOralAssessmentDTO> = emptyList(),
    val total: Int = 0,
    val limit: Int = 10,
    val offset: Int = 0,
)
