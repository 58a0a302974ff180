/*
 * Holds a scored breakdown read from JSON: a total score, a level with its rule and ranges,
 * per-item details, and lists of positive and negative factors.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * With default Json settings, each renamed field decodes from its snake_case key or the camelCase
 * alternative and encodes as snake_case; every field defaults to null, so missing keys decode
 * without error.
 */
@Serializable
data class HopuScoreBreakdownDTO(
    @SerialName("total_score")
    @JsonNames("totalScore")
    val totalScore: Int? = null,
    val level: String? = null,
    val summary: String? = null,
    val items: List<HopuScoreBreakdownItemDTO>? = null,
    @SerialName("level_rule")
    @JsonNames("levelRule")
    val levelRule: String? = null,
    @SerialName("level_ranges")
    @JsonNames("levelRanges")
    val levelRanges: List<HopuScoreLevelRangeDTO>? = null,
    @SerialName("positive_factors")
    @JsonNames("positiveFactors")
    val positiveFactors: List<String>? = null,
    @SerialName("negative_factors")
    @JsonNames("negativeFactors")
    val negativeFactors: List<String>? = null,
    @SerialName("calculated_by")
    @JsonNames("calculatedBy")
    val calculatedBy: String? = null
)
