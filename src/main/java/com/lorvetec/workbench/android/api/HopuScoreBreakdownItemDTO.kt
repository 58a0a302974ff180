/*
 * Carries one scored breakdown entry; JSON decoding accepts the maximum as either max_score or
 * maxScore.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Evidence may be absent and then decodes as an empty list.
 */
@Serializable
data class HopuScoreBreakdownItemDTO(
    val key: String,
    val label: String,
    val score: Int,
    @SerialName("max_score")
    @JsonNames("maxScore")
    val maxScore: Int,
    val reason: String,
    val evidence: List<String> = emptyList(),
)
