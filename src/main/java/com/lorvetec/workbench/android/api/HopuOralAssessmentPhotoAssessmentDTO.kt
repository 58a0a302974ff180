/*
 * Holds one photo's assessment result as decoded from JSON: its angle, quality, observable and
 * unobservable areas, impact, title, summary and findings.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Multiword fields accept either their snake_case key or, when the Json instance allows
 * alternative names, the camelCase key. Encoding writes only snake_case. Absent keys fall back to
 * null or empty lists, so a payload such as {"angle":"front"} still decodes.
 */
@Serializable
data class HopuOralAssessmentPhotoAssessmentDTO(
    val id: String? = null,
    val angle: String? = null,
    @SerialName("quality_level") @JsonNames("qualityLevel") val qualityLevel: String? = null,
    @SerialName("quality_score") @JsonNames("qualityScore") val qualityScore: Int? = null,
    @SerialName("quality_text") @JsonNames("qualityText") val qualityText: String? = null,
    @SerialName("observable_areas") @JsonNames("observableAreas") val observableAreas: List<String> = emptyList(),
    @SerialName("not_observable_areas") @JsonNames("notObservableAreas") val notObservableAreas: List<String> = emptyList(),
    @SerialName("impact_on_assessment") @JsonNames("impactOnAssessment") val impactOnAssessment: String? = null,
    val title: String? = null,
    val summary: String? = null,
    val findings: List<String> = emptyList(),
)
