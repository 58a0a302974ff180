package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

// ── 口腔评估结构化对象 ─────────────────────────

@Serializable
@OptIn(ExperimentalSerializationApi::class)
data class HopuOralAssessmentReportDTO(
    val schemaVersion: Int? = null,
    val dentitionStage: String? = null,
    val numbers: HopuAssessmentReportNumbersDTO? = null,
    val noIssueConfirmed: Boolean? = null,
    val recordNote: String? = null,
    val disclaimer: String? = null,
    val beforeVisit: List<String> = emptyList(),
    val homeCare: List<HopuChairsideHomeCareDTO> = emptyList(),
    val askDoctor: List<String> = emptyList(),
    val askDoctorItems: List<HopuChairsideAskDoctorItemDTO> = emptyList(),
    @SerialName("overall_score") @JsonNames("overallScore") val overallScore: Int? = null,
    @SerialName("risk_level") @JsonNames("riskLevel") val riskLevel: String? = null,
    @SerialName("cover_lead") @JsonNames("coverLead") val coverLead: String? = null,
    @SerialName("cover_action") @JsonNames("coverAction") val coverAction: String? = null,
    val summary: String? = null,
    @SerialName("health_level") @JsonNames("healthLevel") val healthLevel: String? = null,
    val sections: List<HopuOralAssessmentSectionDTO> = emptyList(),
    @SerialName("photo_assessments") @JsonNames("photoAssessments") val photoAssessments: List<HopuOralAssessmentPhotoAssessmentDTO> = emptyList(),
    @SerialName("tooth_map") @JsonNames("toothMap") val toothMap: List<HopuOralAssessmentToothDTO> = emptyList(),
    @SerialName("care_suggestions") @JsonNames("careSuggestions") val careSuggestions: List<String> = emptyList(),
    @SerialName("model_findings") @JsonNames("modelFindings") val modelFindings: List<HopuOralAssessmentModelFindingDTO> = emptyList(),
    @SerialName("attention_points") @JsonNames("attentionPoints") val attentionPoints: List<String> = emptyList(),
    @SerialName("follow_up_suggestions") @JsonNames("followUpSuggestions") val followUpSuggestions: List<String> = emptyList(),
    @SerialName("non_diagnostic_disclaimer") @JsonNames("nonDiagnosticDisclaimer") val nonDiagnosticDisclaimer: String? = null,
    val photos: List<HopuOralAssessmentPhotoAssessmentDTO> = emptyList(),
    @SerialName("next_actions") @JsonNames("nextActions") val nextActions: List<HopuOralAssessmentNextActionDTO> = emptyList(),
    val findings: List<HopuOralAssessmentModelFindingDTO> = emptyList(),
    val teeth: List<HopuOralAssessmentToothDTO> = emptyList(),
    @SerialName("score_basis") @JsonNames("scoreBasis") val scoreBasis: HopuOralAssessmentScoreBasisMapDTO? = null
)
