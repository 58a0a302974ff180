/*
 * Serializable request body that carries a replacement score, a reason and a row version for a
 * task completion override.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes the snake_case keys, and decoding also accepts the camelCase alternatives listed
 * in JsonNames.
 */
@Serializable
data class HopuTaskCompletionOverridePayload(
    @SerialName("new_score") @JsonNames("newScore") val newScore: Int,
    val reason: String,
    @SerialName("row_version") @JsonNames("rowVersion") val rowVersion: Int,
)
