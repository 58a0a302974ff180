/*
 * Describes one oral assessment record as kotlinx.serialization maps it to and from JSON, covering
 * customer and operator details, photos, manual annotations, the report, and the status of the
 * PDF, advisor QR code and WeChat delivery. Only id, customerName and status have no default, so
 * decoding fails with a missing-field error when any of them is absent. Every other absent key
 * becomes null, or an empty list for photos and manualAnnotations.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuOralAssessmentDTO(
    val viewStats: HopuAssessmentViewStatsDTO? = null,
    val id: String,
    @SerialName("public_token") @JsonNames("publicToken") val publicToken: String? = null,
    @SerialName("customer_auth_path") @JsonNames("customerAuthPath") val customerAuthPath: String? = null,
    @SerialName("site_id") @JsonNames("siteId") val siteId: String? = null,
    @SerialName("site_name") @JsonNames("siteName") val siteName: String? = null,
    @SerialName("patient_id") @JsonNames("patientId") val patientId: String? = null,
    @SerialName("operator_id") @JsonNames("operatorId") val operatorId: String? = null,
    @SerialName("operator_name") @JsonNames("operatorName") val operatorName: String? = null,
    @SerialName("customer_name") @JsonNames("customerName") val customerName: String,
    val phone: String? = null,
    val gender: String? = null,
    val age: String? = null,
    val status: String,
    @JsonNames("schema_version") val schemaVersion: Int? = null,
    @JsonNames("finding_count") val findingCount: Int? = null,
    @JsonNames("tooth_count") val toothCount: Int? = null,
    val progress: String? = null,
    val phoneRelation: String? = null,
    val capture: HopuAssessmentCaptureDTO? = null,
    val reportNumber: String? = null,
    val assessmentDate: String? = null,
    val clinicName: String? = null,
    @SerialName("phone_authorized") @JsonNames("phoneAuthorized") val phoneAuthorized: Boolean? = null,
    @SerialName("wechat_added") @JsonNames("wechatAdded") val wechatAdded: Boolean? = null,
    val source: String? = null,
    val photos: List<HopuOralAssessmentPhotoDTO> = emptyList(),
    @SerialName("manual_annotations") @JsonNames("manualAnnotations") val manualAnnotations: List<HopuOralAssessmentManualAnnotationDTO> = emptyList(),
    val report: HopuOralAssessmentReportDTO? = null,
    @SerialName("report_summary") @JsonNames("reportSummary") val reportSummary: String? = null,
    @SerialName("overall_score") @JsonNames("overallScore") val overallScore: Int? = null,
    @SerialName("pdf_url") @JsonNames("pdfUrl") val pdfUrl: String? = null,
    @SerialName("pdf_status") @JsonNames("pdfStatus") val pdfStatus: String? = null,
    @SerialName("advisor_qr_url") @JsonNames("advisorQrUrl") val advisorQrUrl: String? = null,
    @SerialName("advisor_qr_status") @JsonNames("advisorQrStatus") val advisorQrStatus: String? = null,
    @SerialName("advisor_qr_error") @JsonNames("advisorQrError") val advisorQrError: String? = null,
    @SerialName("welcome_message") @JsonNames("welcomeMessage") val welcomeMessage: String? = null,
    @SerialName("wechat_pdf_status") @JsonNames("wechatPdfStatus") val wechatPdfStatus: String? = null,
    @SerialName("wechat_pdf_sent_at") @JsonNames("wechatPdfSentAt") val wechatPdfSentAt: String? = null,
    @SerialName("created_at") @JsonNames("createdAt") val createdAt: String? = null,
    @SerialName("updated_at") @JsonNames("updatedAt") val updatedAt: String? = null
)
