/*
 * Describes one consultation task in a visit flow as exchanged in JSON: its original and current
 * positions, status, consultant assignment, prompt text, and the allowed actions and defer targets
 * as plain strings. Only id is required, and any other field that is absent falls back to null,
 * false, 0 or an empty list, so decoding accepts sparse payloads.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Each renamed property is written under its snake_case SerialName, while JsonNames lets decoding
 * also accept the camelCase key; for example, both flow_id and flowId fill flowId, and status,
 * reason and actions keep their plain names.
 */
@Serializable
data class HopuVisitFlowConsultationTaskDTO(
    val id: String,
    @SerialName("flow_id")
    @JsonNames("flowId")
    val flowId: String? = null,
    @SerialName("patient_id")
    @JsonNames("patientId")
    val patientId: String? = null,
    @SerialName("original_position")
    @JsonNames("originalPosition")
    val originalPosition: String? = null,
    @SerialName("current_position")
    @JsonNames("currentPosition")
    val currentPosition: String? = null,
    @SerialName("original_position_label")
    @JsonNames("originalPositionLabel")
    val originalPositionLabel: String? = null,
    @SerialName("current_position_label")
    @JsonNames("currentPositionLabel")
    val currentPositionLabel: String? = null,
    @SerialName("status_text")
    @JsonNames("statusText")
    val statusText: String? = null,
    val status: String? = null,
    @SerialName("consultant_user_id")
    @JsonNames("consultantUserId")
    val consultantUserId: String? = null,
    @SerialName("consultant_name")
    @JsonNames("consultantName")
    val consultantName: String? = null,
    @SerialName("consultant_assignment_status")
    @JsonNames("consultantAssignmentStatus")
    val consultantAssignmentStatus: String? = null,
    @SerialName("consultant_selection_required")
    @JsonNames("consultantSelectionRequired")
    val consultantSelectionRequired: Boolean = false,
    @SerialName("active_consultant_count")
    @JsonNames("activeConsultantCount")
    val activeConsultantCount: Int = 0,
    @SerialName("historical_consultant_user_id")
    @JsonNames("historicalConsultantUserId")
    val historicalConsultantUserId: String? = null,
    @SerialName("prompt_text")
    @JsonNames("promptText")
    val promptText: String? = null,
    val reason: String? = null,
    @SerialName("task_id")
    @JsonNames("taskId")
    val taskId: String? = null,
    val actions: List<String> = emptyList(),
    @SerialName("defer_targets")
    @JsonNames("deferTargets")
    val deferTargets: List<String> = emptyList(),
)
