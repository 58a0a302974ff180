/*
 * Defines the wire shape of one visit-flow record, decoded and encoded by kotlinx.serialization's
 * JSON support. Each snake_case key set by SerialName is what encoding writes, while JsonNames
 * lets decoding also accept the camelCase spelling. Nested nodes, consultation tasks, tasks and
 * timing anomalies are lists decoded by their own serializable types. The class holds data only
 * and has no behaviour of its own.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Only id, patientName and appointmentDate lack defaults, so a payload missing any of them fails
 * to decode with a missing-field error. Every other field falls back to null, 0, false or an empty
 * list. Where the default is 0 or false, as with activeConsultantCount or hasTimingAnomaly, an
 * absent key cannot be told apart from a sent zero or false. The nullable taskCount and
 * pendingTaskCount do keep "absent" distinct from 0. The JsonNames aliases take effect only when
 * the Json instance keeps alternative names enabled, which is its default. Properties without
 * SerialName, such as id, status, stage, nodes and tasks, use the property name itself as the key.
 */
@Serializable
data class HopuVisitFlowDTO(
    val id: String,
    @SerialName("patient_id") @JsonNames("patientId") val patientId: String? = null,
    @SerialName("patient_name") @JsonNames("patientName") val patientName: String,
    @SerialName("patient_phone") @JsonNames("patientPhone") val patientPhone: String? = null,
    @SerialName("patient_medical_record_no") @JsonNames("patientMedicalRecordNo") val patientMedicalRecordNo: String? = null,
    @SerialName("medical_record_no") @JsonNames("medicalRecordNo") val medicalRecordNo: String? = null,
    @SerialName("patient_gender") @JsonNames("patientGender") val patientGender: String? = null,
    @SerialName("patient_age") @JsonNames("patientAge") val patientAge: String? = null,
    @SerialName("appointment_date") @JsonNames("appointmentDate") val appointmentDate: String,
    @SerialName("appointment_time") @JsonNames("appointmentTime") val appointmentTime: String? = null,
    @SerialName("appointment_project") @JsonNames("appointmentProject") val appointmentProject: String? = null,
    @SerialName("consultant_user_id") @JsonNames("consultantUserId") val consultantUserId: String? = null,
    @SerialName("historical_consultant_user_id") @JsonNames("historicalConsultantUserId") val historicalConsultantUserId: String? = null,
    @SerialName("active_consultant_count") @JsonNames("activeConsultantCount") val activeConsultantCount: Int = 0,
    @SerialName("current_node") @JsonNames("currentNode") val currentNode: String? = null,
    @SerialName("current_node_name") @JsonNames("currentNodeName") val currentNodeName: String? = null,
    @SerialName("flow_status") @JsonNames("flowStatus") val flowStatus: String? = null,
    @SerialName("flow_version") @JsonNames("flowVersion") val flowVersion: String? = null,
    @SerialName("consultation_positions") @JsonNames("consultationPositions") val consultationPositions: List<String> = emptyList(),
    @SerialName("task_count") @JsonNames("taskCount") val taskCount: Int? = null,
    @SerialName("pending_task_count") @JsonNames("pendingTaskCount") val pendingTaskCount: Int? = null,
    @SerialName("created_at") @JsonNames("createdAt") val createdAt: String? = null,
    @SerialName("completed_at") @JsonNames("completedAt") val completedAt: String? = null,
    val status: String? = null,
    val stage: String? = null,
    val nodes: List<HopuVisitFlowNodeDTO> = emptyList(),
    @SerialName("consultation_tasks") @JsonNames("consultationTasks") val consultationTasks: List<HopuVisitFlowConsultationTaskDTO> = emptyList(),
    @SerialName("has_parallel_consultation_task") @JsonNames("hasParallelConsultationTask") val hasParallelConsultationTask: Boolean = false,
    @SerialName("parallel_consultation_visible") @JsonNames("parallelConsultationVisible") val parallelConsultationVisible: Boolean = false,
    @SerialName("parallel_consultation_status") @JsonNames("parallelConsultationStatus") val parallelConsultationStatus: String? = null,
    @SerialName("parallel_consultation_status_text") @JsonNames("parallelConsultationStatusText") val parallelConsultationStatusText: String? = null,
    @SerialName("parallel_consultation_status_reason") @JsonNames("parallelConsultationStatusReason") val parallelConsultationStatusReason: String? = null,
    @SerialName("consultation_add_available") @JsonNames("consultationAddAvailable") val consultationAddAvailable: Boolean = false,
    val tasks: List<HopuVisitFlowTaskDTO> = emptyList(),
    @SerialName("server_now") @JsonNames("serverNow") val serverNow: String? = null,
    @SerialName("has_timing_anomaly") @JsonNames("hasTimingAnomaly") val hasTimingAnomaly: Boolean = false,
    @SerialName("timing_anomaly_count") @JsonNames("timingAnomalyCount") val timingAnomalyCount: Int = 0,
    @SerialName("timing_anomalies") @JsonNames("timingAnomalies") val timingAnomalies: List<HopuVisitFlowTimingAnomalyDTO> = emptyList(),
    @SerialName("has_more_timing_anomalies") @JsonNames("hasMoreTimingAnomalies") val hasMoreTimingAnomalies: Boolean = false,
)
