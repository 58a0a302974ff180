package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

// Snake_case keys are primary; the camelCase spellings are also accepted when decoding.
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuTranscriptSegmentDTO(
    val id: String,
    val role: String? = null,
    val speaker: String? = null,
    @SerialName("speaker_label") @JsonNames("speakerLabel") val speakerLabel: String? = null,
    @SerialName("speaker_confidence") @JsonNames("speakerConfidence") val speakerConfidence: Int? = null,
    val text: String,
    @SerialName("start_seconds") @JsonNames("startSeconds") val startSeconds: Int? = null,
    @SerialName("end_seconds") @JsonNames("endSeconds") val endSeconds: Int? = null,
)
