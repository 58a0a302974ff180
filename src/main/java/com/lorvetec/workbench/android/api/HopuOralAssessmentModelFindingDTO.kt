/*
 * Holds one oral assessment model finding decoded from JSON, covering tooth, issue, photos,
 * severity and evidence, with every property defaulted so a payload that omits any key still
 * decodes.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The two list fields are encoded under their snake_case keys but also decode from camelCase, so
 * both {"related_teeth":["11"]} and {"relatedTeeth":["11"]} yield relatedTeeth = ["11"].
 */
@Serializable
data class HopuOralAssessmentModelFindingDTO(
    val id: String? = null,
    val toothCode: String? = null,
    val toothLabel: String? = null,
    val issueTag: String? = null,
    val issueLabel: String? = null,
    val scope: String? = null,
    val toothKind: String? = null,
    val toothClass: String? = null,
    val photoUrls: List<String> = emptyList(),
    val segments: Map<String, String> = emptyMap(),
    val title: String? = null,
    val description: String? = null,
    val severity: String? = null,
    val confidence: String? = null,
    @SerialName("related_teeth") @JsonNames("relatedTeeth") val relatedTeeth: List<String> = emptyList(),
    @SerialName("photo_angles") @JsonNames("photoAngles") val photoAngles: List<String> = emptyList(),
    val category: String? = null,
    val label: String? = null,
    val evidence: String? = null,
)
