/*
 * Holds one patient's full-mouth summary as decoded from JSON, reading each multi-word field under
 * either its snake_case or camelCase key.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes only the snake_case names; JsonNames lets decoding also accept the camelCase
 * spellings. The id, appointmentDate, panoramicCaptureStatus, panoramicImageCount and updatedAt
 * fields have no defaults, so a payload missing any of them fails to decode. The other fields may
 * be absent: they become null, and issueTags becomes an empty list.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuPatientFullMouthSummaryDTO(
    val id: String,
    @SerialName("flow_id") @JsonNames("flowId") val flowId: String? = null,
    @SerialName("appointment_date") @JsonNames("appointmentDate") val appointmentDate: String,
    val status: String? = null,
    @SerialName("panoramic_capture_status") @JsonNames("panoramicCaptureStatus") val panoramicCaptureStatus: String,
    @SerialName("panoramic_image_count") @JsonNames("panoramicImageCount") val panoramicImageCount: Int,
    @SerialName("doctor_status") @JsonNames("doctorStatus") val doctorStatus: String? = null,
    @SerialName("report_status") @JsonNames("reportStatus") val reportStatus: String? = null,
    @SerialName("report_url") @JsonNames("reportUrl") val reportUrl: String? = null,
    @SerialName("public_report_path") @JsonNames("publicReportPath") val publicReportPath: String? = null,
    @SerialName("overall_summary") @JsonNames("overallSummary") val overallSummary: String? = null,
    @SerialName("issue_tags") @JsonNames("issueTags") val issueTags: List<String> = emptyList(),
    @SerialName("updated_at") @JsonNames("updatedAt") val updatedAt: String,
)
