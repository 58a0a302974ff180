/*
 * Holds one weighted completion point with its verdict and optional transcript evidence, read from
 * and written to JSON with kotlinx.serialization.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes the snake_case names, and decoding also accepts the camelCase aliases. Nullable
 * fields default to null, so they may be absent, while a missing required key fails decoding.
 */
@Serializable
data class HopuTaskCompletionPointDTO(
    val id: String,
    @SerialName("point_key")
    @JsonNames("pointKey")
    val pointKey: String,
    @SerialName("point_label")
    @JsonNames("pointLabel")
    val pointLabel: String,
    val weight: Double,
    val verdict: String,
    @SerialName("transcript_segment_id")
    @JsonNames("transcriptSegmentId")
    val transcriptSegmentId: String? = null,
    @SerialName("recording_id")
    @JsonNames("recordingId")
    val recordingId: String? = null,
    @SerialName("start_seconds")
    @JsonNames("startSeconds")
    val startSeconds: Int? = null,
    @SerialName("end_seconds")
    @JsonNames("endSeconds")
    val endSeconds: Int? = null,
    @SerialName("evidence_text")
    @JsonNames("evidenceText")
    val evidenceText: String? = null
)
