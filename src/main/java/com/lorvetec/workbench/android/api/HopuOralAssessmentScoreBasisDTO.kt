/*
 * Carries one score along with the inputs, dimension scores, steps, evidence and limits behind it,
 * for JSON decoding and encoding.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every property has a default, so missing JSON keys decode to null or empty collections; the two
 * snake_case fields also accept camelCase keys when decoding, but are written in snake_case.
 */
@Serializable
data class HopuOralAssessmentScoreBasisDTO(
    val key: String? = null,
    val label: String? = null,
    val score: Int? = null,
    val formula: String? = null,
    val inputs: List<HopuOralAssessmentScoreInputDTO> = emptyList(),
    @SerialName("dimension_scores") @JsonNames("dimensionScores") val dimensionScores: Map<String, Int> = emptyMap(),
    val deductions: List<String> = emptyList(),
    @SerialName("calculation_steps") @JsonNames("calculationSteps") val calculationSteps: List<String> = emptyList(),
    val evidence: List<String> = emptyList(),
    val limitations: List<String> = emptyList(),
    val confidence: String? = null,
    val reason: String? = null
)
