/*
 * Holds one chairside finding as a serializable record that can be decoded from JSON using either
 * camelCase or snake_case keys.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The opt-in is needed for JsonNames, which adds the snake_case aliases for decoding only;
 * encoding still writes the camelCase property names. Every field except id has a default, so a
 * missing key decodes to an empty string or list, to false, or, for reportable, to true.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuChairsideFindingDTO(
    val id: String,
    @JsonNames("issue_tag") val issueTag: String = "",
    @JsonNames("clinician_label") val clinicianLabel: String = "",
    @JsonNames("patient_label") val patientLabel: String = "",
    @JsonNames("tooth_code") val toothCode: String = "",
    @JsonNames("tooth_patient_label") val toothPatientLabel: String = "",
    val region: String = "",
    val note: String = "",
    @JsonNames("treated_this_visit") val treatedThisVisit: Boolean = false,
    @JsonNames("photo_ids") val photoIds: List<String> = emptyList(),
    val reportable: Boolean = true,
    val scope: String = "",
    @JsonNames("tooth_kind") val toothKind: String = "",
    @JsonNames("tooth_class") val toothClass: String = "",
    @JsonNames("location_label") val locationLabel: String = "",
)
