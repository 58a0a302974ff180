/*
 * A serializable data model for one recording record: a required id plus four optional string
 * fields, each read from JSON under either of two key spellings.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes the snake_case keys; decoding also accepts the camelCase spellings when the Json
 * instance keeps useAlternativeNames on. Absent optional keys become null, but a missing id makes
 * decoding throw.
 */
@Serializable
data class HopuVisitFlowRecordingDTO(
    val id: String,
    @JsonNames("recordingId")
    @SerialName("recording_id")
    val recordingId: String? = null,
    @JsonNames("recordingDbId")
    @SerialName("recording_db_id")
    val recordingDbId: String? = null,
    @JsonNames("recordingScene")
    @SerialName("recording_scene")
    val recordingScene: String? = null,
    @JsonNames("recordingStatus")
    @SerialName("recording_status")
    val recordingStatus: String? = null,
)
