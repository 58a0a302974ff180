/*
 * Describes a finished recording's totals and stop time; no field has a default, so decoding fails
 * when any key is missing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoding writes the snake_case keys, while decoding also accepts the camelCase names.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuMeetingTaskRecordingCompleteIn(
    @SerialName("total_duration_seconds") @JsonNames("totalDurationSeconds") val totalDurationSeconds: Int,
    @SerialName("total_segments") @JsonNames("totalSegments") val totalSegments: Int,
    @SerialName("stopped_at") @JsonNames("stoppedAt") val stoppedAt: String,
)
