/*
 * Holds one tooth's code and name together with two separate issue tag lists, one for ai tags and
 * one for doctor tags, for JSON exchange.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes the snake_case keys, decoding also accepts the camelCase keys, and a missing
 * field fails decoding because none has a default.
 */
@Serializable
data class HopuFullMouthToothFindingPayload(
    @SerialName("tooth_code")
    @JsonNames("toothCode")
    val toothCode: String,

    @SerialName("tooth_name")
    @JsonNames("toothName")
    val toothName: String,

    @SerialName("ai_issue_tags")
    @JsonNames("aiIssueTags")
    val aiIssueTags: List<String>,

    @SerialName("doctor_issue_tags")
    @JsonNames("doctorIssueTags")
    val doctorIssueTags: List<String>,
)
