/*
 * Decodes a customer profile from JSON with kotlinx.serialization. Every field is nullable and
 * defaults to null, so absent keys decode without error.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The opt-in is needed for the experimental JsonNames. When decoding, each multi-word field also
 * accepts a camelCase key. Encoding always writes the snake_case SerialName.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuCustomerProfileDTO(
    @SerialName("project_intent") @JsonNames("projectIntent") val projectIntent: String? = null,
    @SerialName("main_need") @JsonNames("mainNeed") val mainNeed: String? = null,
    @SerialName("need_description") @JsonNames("needDescription") val needDescription: String? = null,
    @SerialName("need_strength") @JsonNames("needStrength") val needStrength: String? = null,
    val concerns: List<String>? = null,
    @SerialName("main_objections") @JsonNames("mainObjections") val mainObjections: List<String>? = null,
    @SerialName("objection_description") @JsonNames("objectionDescription") val objectionDescription: String? = null,
    @SerialName("blocking_stage") @JsonNames("blockingStage") val blockingStage: String? = null,
    @SerialName("evidence_source") @JsonNames("evidenceSource") val evidenceSource: String? = null,
)
