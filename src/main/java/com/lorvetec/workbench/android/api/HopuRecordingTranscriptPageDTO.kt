/*
 * Holds one page of a recording's transcript segments, with offset, limit, total and a has_more
 * flag for fetching further pages.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Writes snake_case keys; when decoding, camelCase keys are also accepted, and a missing db_id
 * becomes null.
 */
@Serializable
data class HopuRecordingTranscriptPageDTO(
    @SerialName("recording_id")
    @JsonNames("recordingId")
    val recordingId: String,
    @SerialName("db_id")
    @JsonNames("dbId")
    val dbId: String? = null,
    val offset: Int,
    val limit: Int,
    val total: Int,
    @SerialName("has_more")
    @JsonNames("hasMore")
    val hasMore: Boolean,
    val items: List<HopuTranscriptSegmentDTO>,
)
