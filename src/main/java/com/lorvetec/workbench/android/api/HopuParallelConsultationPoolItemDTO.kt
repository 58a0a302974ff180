/*
 * Holds one item of a parallel consultation pool as read from or written to JSON through
 * kotlinx.serialization. Each multiword field is written under its snake_case name, and when
 * decoding it is also accepted under its camelCase alternative.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding fails if any of the seven fields without defaults is missing. Absent timestamps become
 * null, flags false, reopenCount zero and actions empty. The status and actions fields keep their
 * property names on the wire.
 */
@Serializable
data class HopuParallelConsultationPoolItemDTO(
    @SerialName("task_id")
    @JsonNames("taskId")
    val taskId: String,
    @SerialName("flow_id")
    @JsonNames("flowId")
    val flowId: String,
    @SerialName("consultation_task_id")
    @JsonNames("consultationTaskId")
    val consultationTaskId: String,
    @SerialName("patient_name")
    @JsonNames("patientName")
    val patientName: String,
    @SerialName("appointment_date")
    @JsonNames("appointmentDate")
    val appointmentDate: String,
    @SerialName("current_node_name")
    @JsonNames("currentNodeName")
    val currentNodeName: String,
    val status: String,
    @SerialName("activated_at")
    @JsonNames("activatedAt")
    val activatedAt: String? = null,
    @SerialName("deadline_at")
    @JsonNames("deadlineAt")
    val deadlineAt: String? = null,
    @SerialName("is_deadline_overdue")
    @JsonNames("isDeadlineOverdue")
    val isDeadlineOverdue: Boolean = false,
    @SerialName("is_rework_pending")
    @JsonNames("isReworkPending")
    val isReworkPending: Boolean = false,
    @SerialName("last_reopened_at")
    @JsonNames("lastReopenedAt")
    val lastReopenedAt: String? = null,
    @SerialName("reopen_count")
    @JsonNames("reopenCount")
    val reopenCount: Int = 0,
    val actions: List<String> = emptyList(),
)
