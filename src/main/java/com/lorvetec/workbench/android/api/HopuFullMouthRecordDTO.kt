/*
 * Describes one full-mouth examination record exchanged with the API, covering patient and
 * appointment identity, panoramic and intraoral capture state, AI, doctor and report status,
 * findings and report deliveries. Each annotated property is written under its snake_case key, and
 * through JsonNames decoding also accepts the camelCase spelling, so payloads using either naming
 * fill the same field. Only the derived doctor-confirmation check adds behaviour on top of the
 * decoded data.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Status is the only constructor property without a default, so decoding fails when that key is
 * absent, while every other missing key falls back to null, an empty list, 0 or false. Properties
 * without SerialName, such as id, findings and deliveries, use the property name as the key, and
 * findings is decoded separately from toothFindings.
 */
@Serializable
data class HopuFullMouthRecordDTO(
    val id: String? = null,
    @JsonNames("patientId")
    @SerialName("patient_id")
    val patientId: String? = null,
    @JsonNames("patientName")
    @SerialName("patient_name")
    val patientName: String? = null,
    @JsonNames("patientPhone")
    @SerialName("patient_phone")
    val patientPhone: String? = null,
    @JsonNames("flowId")
    @SerialName("flow_id")
    val flowId: String? = null,
    @JsonNames("appointmentDate")
    @SerialName("appointment_date")
    val appointmentDate: String? = null,
    val status: String,
    @JsonNames("panoramicImageUrl")
    @SerialName("panoramic_image_url")
    val panoramicImageUrl: String? = null,
    @JsonNames("panoramicCaptureStatus")
    @SerialName("panoramic_capture_status")
    val panoramicCaptureStatus: String? = null,
    @JsonNames("panoramicCaptureNote")
    @SerialName("panoramic_capture_note")
    val panoramicCaptureNote: String? = null,
    @JsonNames("intraoralCaptureStatus")
    @SerialName("intraoral_capture_status")
    val intraoralCaptureStatus: String? = null,
    @JsonNames("intraoralPhotoSetId")
    @SerialName("intraoral_photo_set_id")
    val intraoralPhotoSetId: String? = null,
    @JsonNames("intraoralPhotos")
    @SerialName("intraoral_photos")
    val intraoralPhotos: List<HopuIntraoralPhotoDTO> = emptyList(),
    @JsonNames("inputMode")
    @SerialName("input_mode")
    val inputMode: String? = null,
    @JsonNames("aiStatus")
    @SerialName("ai_status")
    val aiStatus: String? = null,
    @JsonNames("doctorStatus")
    @SerialName("doctor_status")
    val doctorStatus: String? = null,
    @JsonNames("reportStatus")
    @SerialName("report_status")
    val reportStatus: String? = null,
    @JsonNames("reportReady")
    @SerialName("report_ready")
    val reportReady: Boolean? = null,
    @JsonNames("reportUrl")
    @SerialName("report_url")
    val reportUrl: String? = null,
    @JsonNames("publicReportPath")
    @SerialName("public_report_path")
    val publicReportPath: String? = null,
    @JsonNames("currentReportVersionId")
    @SerialName("current_report_version_id")
    val currentReportVersionId: String? = null,
    @JsonNames("readinessStatus")
    @SerialName("readiness_status")
    val readinessStatus: String? = null,
    @JsonNames("confirmRevision")
    @SerialName("confirm_revision")
    val confirmRevision: Int = 0,
    @JsonNames("archivedAt")
    @SerialName("archived_at")
    val archivedAt: String? = null,
    @JsonNames("readOnly")
    @SerialName("read_only")
    val readOnly: Boolean = false,
    @JsonNames("overallSummary")
    @SerialName("overall_summary")
    val overallSummary: String? = null,
    @JsonNames("doctorSummary")
    @SerialName("doctor_summary")
    val doctorSummary: String? = null,
    @JsonNames("suggestedNextStep")
    @SerialName("suggested_next_step")
    val suggestedNextStep: String? = null,
    @JsonNames("toothFindings")
    @SerialName("tooth_findings")
    val toothFindings: List<HopuFullMouthToothFindingDTO> = emptyList(),
    val findings: List<HopuFullMouthToothFindingDTO> = emptyList(),
    val deliveries: List<HopuFullMouthReportDeliveryDTO> = emptyList(),
    @JsonNames("panoramicTrack")
    @SerialName("panoramic_track")
    val panoramicTrack: HopuPanoramicTrackDTO? = null,
) {
    // Has no backing field, so it is not serialized and is recomputed on each read. It is true
    // when doctorStatus exactly matches one of three values, or otherwise when status equals
    // "doctor_confirmed". For example, a null doctorStatus with status "doctor_confirmed" gives
    // true, while "pending" with "draft" gives false. Matching is case-sensitive.
    val isDoctorConfirmed: Boolean
        get() = doctorStatus in setOf("confirmed", "已确认", "completed") || status == "doctor_confirmed"
}
