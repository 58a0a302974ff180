package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

// =================================================================
// Recording
// =================================================================
//
// Shared recording model. Only `id` and `state` are required; every other
// field is optional and defaults to null when the key is absent.
// `@SerialName` pins the backend's snake_case, `@JsonNames` keeps camelCase
// fallback acceptance.
@Serializable
data class HopuRecordingDTO(
    val id: String,
    @SerialName("db_id") @JsonNames("dbId") val dbId: String? = null,
    val state: String,
    @SerialName("state_time") @JsonNames("stateTime") val stateTime: String? = null,
    @SerialName("archived_at") @JsonNames("archivedAt") val archivedAt: String? = null,
    @SerialName("recorded_at") @JsonNames("recordedAt") val recordedAt: String? = null,
    @SerialName("duration_seconds") @JsonNames("durationSeconds") val durationSeconds: Int? = null,
    val source: String? = null,
    val owner: String? = null,
    @SerialName("matched_patient_name") @JsonNames("matchedPatientName") val matchedPatientName: String? = null,
    @SerialName("matched_keywords") @JsonNames("matchedKeywords") val matchedKeywords: List<String>? = null,
    @SerialName("match_confidence") @JsonNames("matchConfidence") val matchConfidence: String? = null,
    @SerialName("suggested_scene") @JsonNames("suggestedScene") val suggestedScene: String? = null,
    @SerialName("bound_patient_id") @JsonNames("boundPatientId") val boundPatientId: String? = null,
    @SerialName("bound_patient_name") @JsonNames("boundPatientName") val boundPatientName: String? = null,
    val scene: String? = null,
    @SerialName("summary_preview") @JsonNames("summaryPreview") val summaryPreview: String? = null,
    val summary: String? = null,
    @SerialName("audio_url") @JsonNames("audioUrl") val audioUrl: String? = null,
    val transcript: List<HopuTranscriptSegmentDTO>? = null,
    @SerialName("transcript_total_count") @JsonNames("transcriptTotalCount") val transcriptTotalCount: Int? = null,
    @SerialName("transcript_has_more") @JsonNames("transcriptHasMore") val transcriptHasMore: Boolean? = null,
    @SerialName("extracted_fields") @JsonNames("extractedFields") val extractedFields: List<HopuExtractedFieldDTO>? = null,
    @SerialName("communication_advice_fields") @JsonNames("communicationAdviceFields") val communicationAdviceFields: List<HopuAdviceFieldDTO>? = null,
    val title: String? = null,
    val duration: String? = null,
    @SerialName("created_at") @JsonNames("createdAt") val createdAt: String? = null,
    @SerialName("advice_fields") @JsonNames("adviceFields") val adviceFields: List<HopuAdviceFieldDTO>? = null,
    @SerialName("error_message") @JsonNames("errorMessage") val errorMessage: String? = null,
)
