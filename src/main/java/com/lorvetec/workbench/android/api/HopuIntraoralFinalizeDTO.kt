/*
 * Holds record, session, target set and photo set ids plus a status string, mapped to JSON through
 * kotlinx.serialization.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes snake_case keys, while decoding also accepts the camelCase aliases, and status
 * has only one name.
 */
@Serializable
data class HopuIntraoralFinalizeDTO(
    @SerialName("record_id") @JsonNames("recordId") val recordId: String,
    @SerialName("session_id") @JsonNames("sessionId") val sessionId: String,
    @SerialName("target_set_id") @JsonNames("targetSetId") val targetSetId: String,
    @SerialName("photo_set_id") @JsonNames("photoSetId") val photoSetId: String,
    val status: String
)
