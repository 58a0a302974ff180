/*
 * Holds a finished phone recording's totals: duration in seconds, segment count and stop time as
 * unparsed text.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encodes snake_case keys, while decoding also accepts the camelCase names.
 */
@Serializable
data class HopuPhoneRecordingCompleteIn(
    @SerialName("total_duration_seconds")
    @JsonNames("totalDurationSeconds")
    val totalDurationSeconds: Int,
    @SerialName("total_segments")
    @JsonNames("totalSegments")
    val totalSegments: Int,
    @SerialName("stopped_at")
    @JsonNames("stoppedAt")
    val stoppedAt: String,
)
