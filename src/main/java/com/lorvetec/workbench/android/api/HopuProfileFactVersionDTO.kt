/*
 * Holds one numbered version of a profile fact as a serializable record: the action taken, before
 * and after payloads kept as raw JSON maps, and an optional batch id, operator, reason and
 * timestamp. Missing payloads decode as empty maps, and missing optional fields decode as null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNames

/**
 * The opt-in is needed because JsonNames is experimental. It lets decoding accept either a
 * snake_case or a camelCase key, while encoding always writes the snake_case SerialName.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuProfileFactVersionDTO(
    val id: String,
    @SerialName("version_no")
    @JsonNames("versionNo")
    val versionNo: Int,
    val action: String,
    @SerialName("before_payload")
    @JsonNames("beforePayload")
    val beforePayload: Map<String, JsonElement> = emptyMap(),
    @SerialName("after_payload")
    @JsonNames("afterPayload")
    val afterPayload: Map<String, JsonElement> = emptyMap(),
    @SerialName("source_batch_id")
    @JsonNames("sourceBatchId")
    val sourceBatchId: String? = null,
    @SerialName("operator_id")
    @JsonNames("operatorId")
    val operatorId: String? = null,
    val reason: String? = null,
    @SerialName("created_at")
    @JsonNames("createdAt")
    val createdAt: String? = null,
)
