/*
 * Carries the data for ignoring a task: a required reason code and row version, plus an optional
 * note and defer-until value.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes the snake_case names, and decoding also accepts the camelCase aliases. Decoding
 * fails when reasonCode or rowVersion is missing, since neither has a default.
 */
@Serializable
data class HopuTaskIgnorePayload(
    @SerialName("reason_code") @JsonNames("reasonCode")
    val reasonCode: String,
    @SerialName("reason_note") @JsonNames("reasonNote")
    val reasonNote: String? = null,
    @SerialName("defer_until") @JsonNames("deferUntil")
    val deferUntil: String? = null,
    @SerialName("row_version") @JsonNames("rowVersion")
    val rowVersion: Int,
)
