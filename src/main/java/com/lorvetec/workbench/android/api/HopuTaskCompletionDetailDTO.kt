/*
 * Groups a task completion's optional evaluation, point results and appeals for serialization.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Absent fields decode as null or empty lists, and point results are read from either
 * point_results or pointResults.
 */
@Serializable
data class HopuTaskCompletionDetailDTO(
    val evaluation: HopuTaskCompletionEvaluationDTO? = null,
    @SerialName("point_results")
    @JsonNames("pointResults")
    val pointResults: List<HopuTaskCompletionPointDTO> = emptyList(),
    val appeals: List<HopuTaskCompletionAppealDTO> = emptyList(),
)
