/*
 * Carries one visit-flow recording's transcript, duration, timestamp, audio link, owner and
 * optional flow outcomes as JSON. Encoding writes the snake_case names, while decoding also
 * accepts camelCase keys through alternative names.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding fails with a serialization exception if any of the five fields without defaults is
 * missing. Absent optional fields become null, except recordingId and linkOnly, which take their
 * declared defaults. owner accepts only its snake_case key.
 */
@Serializable
data class HopuVisitFlowRecordingPayload(
    @SerialName("transcript_text")
    @JsonNames("transcriptText")
    val transcriptText: String,
    @SerialName("duration_seconds")
    @JsonNames("durationSeconds")
    val durationSeconds: Int,
    @SerialName("recorded_at")
    @JsonNames("recordedAt")
    val recordedAt: String,
    @SerialName("audio_url")
    @JsonNames("audioUrl")
    val audioUrl: String,
    @SerialName("owner")
    val owner: String,
    @SerialName("next_node_decision")
    @JsonNames("nextNodeDecision")
    val nextNodeDecision: String? = null,
    @SerialName("consultation_completion_result")
    @JsonNames("consultationCompletionResult")
    val consultationCompletionResult: String? = null,
    @SerialName("recording_id")
    @JsonNames("recordingId")
    val recordingId: String = "",
    @SerialName("link_only")
    @JsonNames("linkOnly")
    val linkOnly: Boolean = false,
    @SerialName("consultant_user_id")
    @JsonNames("consultantUserId")
    val consultantUserId: String? = null,
)
