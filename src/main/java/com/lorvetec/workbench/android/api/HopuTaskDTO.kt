package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * One task of the task list (待办任务). Writes snake_case keys and also reads camelCase ones; only id
 * and title are required, every other field decodes to null, false, 0 or an empty list.
 */
@Serializable
data class HopuTaskDTO(
    val id: String,
    val title: String,
    val kind: String? = null,
    val category: String? = null,
    val status: String = "pending",
    @SerialName("visit_status") @JsonNames("visitStatus") val visitStatus: String? = null,
    @SerialName("task_status") @JsonNames("taskStatus") val taskStatus: String? = null,
    @SerialName("status_text") @JsonNames("statusText") val statusText: String? = null,
    @SerialName("status_label") @JsonNames("statusLabel") val statusLabel: String? = null,
    @SerialName("status_key") @JsonNames("statusKey") val statusKey: String? = null,
    @SerialName("status_tone") @JsonNames("statusTone") val statusTone: String? = null,
    @SerialName("status_reason") @JsonNames("statusReason") val statusReason: String? = null,
    val owner: String? = null,
    @SerialName("owner_user_id") @JsonNames("ownerUserId") val ownerUserId: String? = null,
    @SerialName("patient_id") @JsonNames("patientId") val patientId: String? = null,
    @SerialName("patient_name") @JsonNames("patientName") val patientName: String? = null,
    @SerialName("medical_record_no") @JsonNames("medicalRecordNo") val medicalRecordNo: String? = null,
    @SerialName("due_at") @JsonNames("dueAt") val dueAt: String? = null,
    @SerialName("activated_at") @JsonNames("activatedAt") val activatedAt: String? = null,
    @SerialName("deadline_at") @JsonNames("deadlineAt") val deadlineAt: String? = null,
    @SerialName("completed_at") @JsonNames("completedAt") val completedAt: String? = null,
    @SerialName("created_at") @JsonNames("createdAt") val createdAt: String? = null,
    val result: String? = null,
    @SerialName("visit_flow_id") @JsonNames("visitFlowId") val visitFlowId: String? = null,
    @SerialName("visit_flow_version") @JsonNames("visitFlowVersion") val visitFlowVersion: String? = null,
    @SerialName("visit_flow_stages") @JsonNames("visitFlowStages")
    val visitFlowStages: List<HopuTaskVisitFlowStageDTO> = emptyList(),
    @SerialName("parallel_consultation_id") @JsonNames("parallelConsultationId")
    val parallelConsultationId: String? = null,
    @SerialName("pending_consultation_task_id") @JsonNames("pendingConsultationTaskId")
    val pendingConsultationTaskId: String? = null,
    @SerialName("pending_consultant_user_id") @JsonNames("pendingConsultantUserId")
    val pendingConsultantUserId: String? = null,
    @SerialName("consultant_selection_required") @JsonNames("consultantSelectionRequired")
    val consultantSelectionRequired: Boolean = false,
    @SerialName("full_mouth_intraoral_upload_available") @JsonNames("fullMouthIntraoralUploadAvailable")
    val fullMouthIntraoralUploadAvailable: Boolean = false,
    @SerialName("panoramic_track_stage") @JsonNames("panoramicTrackStage") val panoramicTrackStage: String? = null,
    @SerialName("recording_id") @JsonNames("recordingId") val recordingId: String? = null,
    @SerialName("recording_db_id") @JsonNames("recordingDbId") val recordingDbId: String? = null,
    @SerialName("recording_ids") @JsonNames("recordingIds") val recordingIds: List<String> = emptyList(),
    @SerialName("recording_duration_seconds") @JsonNames("recordingDurationSeconds")
    val recordingDurationSeconds: Int? = null,
    @SerialName("recording_recorded_at") @JsonNames("recordingRecordedAt") val recordingRecordedAt: String? = null,
    @SerialName("recording_scene") @JsonNames("recordingScene") val recordingScene: String? = null,
    @SerialName("row_version") @JsonNames("rowVersion") val rowVersion: Int = 0,
    val actions: List<String> = emptyList(),
    @SerialName("primary_action") @JsonNames("primaryAction") val primaryAction: String? = null,
    @SerialName("created_source") @JsonNames("createdSource") val createdSource: String? = null,
    @SerialName("origin_group") @JsonNames("originGroup") val originGroup: String? = null,
    @SerialName("trigger_mode") @JsonNames("triggerMode") val triggerMode: String? = null,
    val reason: String? = null,
    @SerialName("ai_evidence") @JsonNames("aiEvidence") val aiEvidence: LorveTecTaskEvidenceDTO? = null,
    @SerialName("channel_suggestion") @JsonNames("channelSuggestion") val channelSuggestion: String? = null,
    @SerialName("talk_points") @JsonNames("talkPoints") val talkPoints: List<String> = emptyList(),
    val completion: HopuTaskCompletionSummaryDTO? = null,
    @SerialName("next_visit_guide") @JsonNames("nextVisitGuide") val nextVisitGuide: HopuNextVisitGuideDTO? = null,
    @SerialName("next_visit_feedback") @JsonNames("nextVisitFeedback")
    val nextVisitFeedback: HopuNextVisitFeedbackDTO? = null,
    @SerialName("spot_check") @JsonNames("spotCheck") val spotCheck: HopuSpotCheckDTO? = null,
    val assignees: List<HopuTaskAssigneeDTO> = emptyList(),
    val strategy: HopuTaskStrategyDTO? = null,
) {
    /** A consultation that runs beside the visit (串台咨询): it carries its consultation id. */
    val isParallelConsultation: Boolean
        get() = kind == "parallel_consultation" || !parallelConsultationId.isNullOrBlank()
}
