/*
 * Holds one chairside record's state as the server sends it: photos, findings, workflow flags,
 * pick-lists for issue tags, regions and teeth, dentition details, and optional statistics. Every
 * field has a default, so a JSON object missing any key still decodes. Two computed properties
 * fill gaps: the dentition stage falls back to permanent, and missing stats are rebuilt from the
 * findings.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuChairsideStateDTO(
    @JsonNames("record_id")
    val recordId: String = "",
    val photos: List<HopuChairsidePhotoDTO> = emptyList(),
    val findings: List<HopuChairsideFindingDTO> = emptyList(),
    @JsonNames("capture_submitted")
    val captureSubmitted: Boolean = false,
    @JsonNames("no_issue_confirmed")
    val noIssueConfirmed: Boolean = false,
    @JsonNames("intraoral_skipped")
    val intraoralSkipped: Boolean = false,
    @JsonNames("full_mouth_checked")
    val fullMouthChecked: Boolean = false,
    @JsonNames("reportable_findings")
    val reportableFindings: Int = 0,
    @JsonNames("window_open")
    val windowOpen: Boolean = true,
    @JsonNames("panoramic_settled")
    val panoramicSettled: Boolean = false,
    @JsonNames("confirm_ready")
    val confirmReady: Boolean = false,
    @JsonNames("confirm_task_id")
    val confirmTaskId: String = "",
    @JsonNames("doctor_status")
    val doctorStatus: String = "",
    @JsonNames("signing_doctor_id")
    val signingDoctorId: String = "",
    @JsonNames("issue_tag_options")
    val issueTagOptions: List<HopuChairsideIssueOptionDTO> = emptyList(),
    @JsonNames("region_options")
    val regionOptions: List<HopuChairsideOptionDTO> = emptyList(),
    @JsonNames("tooth_options")
    val toothOptions: List<HopuChairsideOptionDTO> = emptyList(),
    @JsonNames("deciduous_tooth_options")
    val deciduousToothOptions: List<HopuChairsideOptionDTO> = emptyList(),
    @JsonNames("area_label")
    val areaLabel: String = "",
    @JsonNames("dentition_stage")
    val dentitionStage: String = "",
    @JsonNames("dentition_stage_label")
    val dentitionStageLabel: String = "",
    @JsonNames("dentition_stage_source")
    val dentitionStageSource: String = "",
    @JsonNames("patient_age_text")
    val patientAgeText: String = "",
    val stats: HopuChairsideStatsDTO? = null,
) {
    /** 为空白时按恒牙列。 */
    val effectiveDentitionStage: String
        get() = dentitionStage.ifBlank { "permanent" }

    /** 优先使用下发的统计；缺省时从 reportable 病灶推导。 */
    val effectiveStats: HopuChairsideStatsDTO
        get() = stats ?: HopuChairsideStatsDTO.fromToothCodes(
            findings.filter { it.reportable }.map { it.toothCode },
        )
}
