/*
 * Holds one meeting task draft that kotlinx.serialization reads from or writes to JSON. Each
 * nullable field defaults to null, so a payload without that key still decodes. The id and
 * task_name keys have no default, so decoding fails when either is missing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuMeetingTaskDraftDTO(
    val id: String,
    @SerialName("meeting_recording_id") @JsonNames("meetingRecordingId") val meetingRecordingId: String? = null,
    @SerialName("patient_id") @JsonNames("patientId") val patientId: String? = null,
    @SerialName("flow_id") @JsonNames("flowId") val flowId: String? = null,
    @SerialName("node_key") @JsonNames("nodeKey") val nodeKey: String? = null,
    @SerialName("node_name") @JsonNames("nodeName") val nodeName: String? = null,
    @SerialName("consultation_task_id") @JsonNames("consultationTaskId") val consultationTaskId: String? = null,
    @SerialName("consultation_position") @JsonNames("consultationPosition") val consultationPosition: String? = null,
    @SerialName("consultation_position_label") @JsonNames("consultationPositionLabel") val consultationPositionLabel: String? = null,
    @SerialName("patient_name") @JsonNames("patientName") val patientName: String? = null,
    @SerialName("task_name") @JsonNames("taskName") val taskName: String,
    @SerialName("owner_user_id") @JsonNames("ownerUserId") val ownerUserId: String? = null,
    @SerialName("owner_name") @JsonNames("ownerName") val ownerName: String? = null,
    @SerialName("source_excerpt") @JsonNames("sourceExcerpt") val sourceExcerpt: String? = null,
    @SerialName("match_status") @JsonNames("matchStatus") val matchStatus: String? = null,
    @SerialName("error_reason") @JsonNames("errorReason") val errorReason: String? = null,
    @SerialName("created_task_id") @JsonNames("createdTaskId") val createdTaskId: String? = null,
    @SerialName("confirmed_at") @JsonNames("confirmedAt") val confirmedAt: String? = null,
    @SerialName("task_owner") @JsonNames("taskOwner") val taskOwner: String? = null,
    @SerialName("due_date") @JsonNames("dueDate") val dueDate: String? = null,
    val evidence: String? = null,
    val status: String? = null,
)
