/*
 * Carries one meeting recording record between the app and the API with kotlinx.serialization,
 * along with its transcript segments, drafts, errors and the visit-flow tasks created from it.
 * When encoding, it writes the snake_case names from SerialName. When decoding, it also accepts
 * the camelCase spellings from JsonNames, as long as the Json instance keeps alternative names
 * enabled.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Only id and appointmentDate have no default, so decoding fails when either is absent. A missing
 * scalar field becomes null, and a missing list becomes empty, which lets callers iterate the
 * lists without null checks.
 */
@Serializable
data class HopuMeetingTaskRecordingDTO(
    val id: String,
    @SerialName("appointment_date")
    @JsonNames("appointmentDate")
    val appointmentDate: String,
    @SerialName("recording_url")
    @JsonNames("recordingUrl")
    val recordingUrl: String? = null,
    @SerialName("transcript_text")
    @JsonNames("transcriptText")
    val transcriptText: String? = null,
    val status: String? = null,
    @SerialName("total_duration_seconds")
    @JsonNames("totalDurationSeconds")
    val totalDurationSeconds: Int? = null,
    @SerialName("started_at")
    @JsonNames("startedAt")
    val startedAt: String? = null,
    @SerialName("stopped_at")
    @JsonNames("stoppedAt")
    val stoppedAt: String? = null,
    @SerialName("error_reason")
    @JsonNames("errorReason")
    val errorReason: String? = null,
    @SerialName("created_at")
    @JsonNames("createdAt")
    val createdAt: String? = null,
    @SerialName("distributed_at")
    @JsonNames("distributedAt")
    val distributedAt: String? = null,
    @SerialName("transcript_total_count")
    @JsonNames("transcriptTotalCount")
    val transcriptTotalCount: Int? = null,
    @SerialName("transcript_has_more")
    @JsonNames("transcriptHasMore")
    val transcriptHasMore: Boolean? = null,
    @SerialName("created_tasks")
    @JsonNames("createdTasks")
    val createdTasks: List<HopuVisitFlowTaskDTO> = emptyList(),
    @SerialName("duration_seconds")
    @JsonNames("durationSeconds")
    val durationSeconds: Int? = null,
    val summary: String? = null,
    val transcript: List<HopuTranscriptSegmentDTO> = emptyList(),
    val drafts: List<HopuMeetingTaskDraftDTO> = emptyList(),
    val errors: List<HopuMeetingTaskErrorDTO> = emptyList(),
)
