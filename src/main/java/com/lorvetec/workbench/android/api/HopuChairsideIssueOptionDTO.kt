package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Single option of the chairside-issue selector. The surface set derives from
 * `scope`. Snake_case keys are accepted as alternative names for the
 * camelCase fields. Pure data.
 */
@Serializable
data class HopuChairsideIssueOptionDTO(
    val code: String,
    @JsonNames("clinician_label") val clinicianLabel: String = "",
    @JsonNames("patient_label") val patientLabel: String = "",
    val category: String = "",
    val reportable: Boolean = true,
    val pinned: Boolean = false,
    val scope: String = "tooth",
    @JsonNames("tooth_classes") val toothClasses: List<String> = emptyList(),
    val group: String = "",
    val treatment: String = "",
    @JsonNames("treatment_deciduous") val treatmentDeciduous: String = "",
)
