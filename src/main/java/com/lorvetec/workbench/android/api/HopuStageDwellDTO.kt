/*
 * Holds one stage's dwell figures from JSON; any missing figure decodes as null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts snake_case or camelCase keys for the renamed fields, while encoding writes
 * snake_case.
 */
@Serializable
data class HopuStageDwellDTO(
    val stage: String,
    @SerialName("avg_days") @JsonNames("avgDays") val avgDays: Double? = null,
    @SerialName("sample_count") @JsonNames("sampleCount") val sampleCount: Int? = null,
    val count: Int? = null
)
