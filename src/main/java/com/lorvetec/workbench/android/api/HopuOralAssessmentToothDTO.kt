/*
 * Holds one tooth's result from an oral assessment, decoded and encoded with
 * kotlinx.serialization, including scores, tags, findings and a nested score basis.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every property has a default, so absent keys decode as null or empty collections; multi-word
 * keys are written in snake_case, while the JsonNames annotations let decoding also accept the
 * camelCase spelling.
 */
@Serializable
data class HopuOralAssessmentToothDTO(
    val id: String? = null,
    val tooth: String? = null,
    val name: String? = null,
    val score: Int? = null,
    val visibility: String? = null,
    val status: String? = null,
    @SerialName("status_label")
    @JsonNames("statusLabel")
    val statusLabel: String? = null,
    val description: String? = null,
    @SerialName("problem_tags")
    @JsonNames("problemTags")
    val problemTags: List<String> = emptyList(),
    val observations: List<String> = emptyList(),
    val risks: List<String> = emptyList(),
    val reason: String? = null,
    val limitations: List<String> = emptyList(),
    @SerialName("dimension_scores")
    @JsonNames("dimensionScores")
    val dimensionScores: Map<String, Int> = emptyMap(),
    @SerialName("score_basis")
    @JsonNames("scoreBasis")
    val scoreBasis: HopuOralAssessmentScoreBasisDTO? = null,
    val label: String? = null,
    val findings: List<String> = emptyList()
)
