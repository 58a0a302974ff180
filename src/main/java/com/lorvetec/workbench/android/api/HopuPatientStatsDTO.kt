/*
 * Holds patient statistics decoded from JSON with kotlinx.serialization, where each field reads
 * its snake_case key and, through JsonNames, also accepts a camelCase alternative.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding fails if any of the four counts is absent; timeWindow, start and end fall back to null.
 * The constructor's OptIn is needed because JsonNames is experimental.
 */
@Serializable
data class HopuPatientStatsDTO @OptIn(ExperimentalSerializationApi::class) constructor(
    @SerialName("total_count") @JsonNames("totalCount") val totalCount: Int,
    @SerialName("window_count") @JsonNames("windowCount") val windowCount: Int,
    @SerialName("stage_counts") @JsonNames("stageCounts") val stageCounts: Map<String, Int>,
    @SerialName("window_stage_counts") @JsonNames("windowStageCounts") val windowStageCounts: Map<String, Int>,
    @SerialName("time_window") @JsonNames("timeWindow") val timeWindow: String? = null,
    @SerialName("start") val start: String? = null,
    @SerialName("end") val end: String? = null,
)
