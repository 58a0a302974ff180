/*
 * JSON payload with result, channel, recording ids and a required row version; keys are written in
 * snake_case, and decoding also accepts camelCase.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuTaskCompletePayload(
    val result: String,
    val channel: String,
    @JsonNames("recordingIds")
    @SerialName("recording_ids")
    val recordingIds: List<String> = emptyList(),
    @JsonNames("rowVersion")
    @SerialName("row_version")
    val rowVersion: Int,
)
