/*
 * Models one patient profile fact for kotlinx.serialization JSON: its identity, raw payload,
 * display fields, verification and lock state, source, freshness and version history.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNames

/**
 * JsonNames needs this opt-in. Each renamed property is written under its snake_case SerialName,
 * and with the default Json configuration decoding also accepts the camelCase spelling. Decoding
 * throws if any property without a default is missing: id, patientId, factType, businessKey,
 * status, category or freshnessStatus. All other properties fall back to empty, null, false or
 * 0.0.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuProfileFactDTO(
    val id: String,
    @SerialName("patient_id")
    @JsonNames("patientId")
    val patientId: String,
    @SerialName("fact_type")
    @JsonNames("factType")
    val factType: String,
    @SerialName("business_key")
    @JsonNames("businessKey")
    val businessKey: String,
    val payload: Map<String, JsonElement> = emptyMap(),
    val title: String? = null,
    val summary: String? = null,
    val fields: List<HopuProfileFactFieldDTO> = emptyList(),
    val status: String,
    @SerialName("pending_verify")
    @JsonNames("pendingVerify")
    val pendingVerify: Boolean = false,
    @SerialName("source_system")
    @JsonNames("sourceSystem")
    val sourceSystem: String? = null,
    @SerialName("source_label")
    @JsonNames("sourceLabel")
    val sourceLabel: String? = null,
    val confidence: Double = 0.0,
    @SerialName("observed_at")
    @JsonNames("observedAt")
    val observedAt: String? = null,
    val locked: Boolean = false,
    @SerialName("locked_by")
    @JsonNames("lockedBy")
    val lockedBy: String? = null,
    val category: String,
    @SerialName("freshness_status")
    @JsonNames("freshnessStatus")
    val freshnessStatus: String,
    @SerialName("data_as_of")
    @JsonNames("dataAsOf")
    val dataAsOf: String? = null,
    val versions: List<HopuProfileFactVersionDTO> = emptyList()
)
