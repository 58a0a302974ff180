package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

// Snake_case keys are primary; camelCase keys are also accepted when decoding.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuValueJudgementDTO(
    @SerialName("intent_level")
    @JsonNames("intentLevel")
    val intentLevel: String? = null,
    @SerialName("intent_reason")
    @JsonNames("intentReason")
    val intentReason: String? = null,
    @SerialName("deal_possibility")
    @JsonNames("dealPossibility")
    val dealPossibility: String? = null,
    @SerialName("deal_reason")
    @JsonNames("dealReason")
    val dealReason: String? = null,
    @SerialName("project_value")
    @JsonNames("projectValue")
    val projectValue: String? = null,
    @SerialName("project_value_reason")
    @JsonNames("projectValueReason")
    val projectValueReason: String? = null,
    @SerialName("customer_level")
    @JsonNames("customerLevel")
    val customerLevel: String? = null,
    @SerialName("customer_score")
    @JsonNames("customerScore")
    val customerScore: Int? = null,
    @SerialName("score_reason")
    @JsonNames("scoreReason")
    val scoreReason: String? = null,
    @SerialName("score_breakdown")
    @JsonNames("scoreBreakdown")
    val scoreBreakdown: HopuScoreBreakdownDTO? = null,
    @SerialName("summary")
    val summary: String? = null,
)
