/*
 * Holds one chairside report finding decoded by kotlinx.serialization, accepting snake_case
 * alternate key names and defaulting every field so missing keys decode to empty values. Computed
 * properties derive treatment status, area-versus-tooth scope, a display title and a photo list.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuChairsideReportFindingDTO(
    @JsonNames("finding_id") val findingId: String = "",
    @JsonNames("location_label") val locationLabel: String = "",
    @JsonNames("tooth_code") val toothCode: String = "",
    @JsonNames("patient_label") val patientLabel: String = "",
    @JsonNames("clinician_label") val clinicianLabel: String = "",
    val note: String = "",
    @JsonNames("photo_urls") val photoUrls: List<String> = emptyList(),
    val photos: List<HopuChairsideReportPhotoDTO> = emptyList(),
    val treated: Boolean = false,
    val explanation: HopuChairsideIssueExplanationDTO? = null,
    @JsonNames("treated_this_visit") val treatedThisVisit: Boolean = false,
    val scope: String = "",
    @JsonNames("tooth_kind") val toothKind: String = "",
    @JsonNames("tooth_class") val toothClass: String = "",
) {
    /**
     * A finding counts as treated when either of the two treatment flags is set.
     */
    val isTreated: Boolean
        get() = treated || treatedThisVisit

    val isArea: Boolean
        get() = scope == "area" || scope.isBlank() && toothCode.isBlank()

    val locationTitle: String
        get() = if (isArea) {
            locationLabel.ifBlank { "\u533a\u57df" }
        } else {
            when {
                // With a blank label and toothCode "16", the title is just "16". A label that
                // already holds the tooth code inside the escaped brackets is kept as is, so the
                // code is not appended twice.
                locationLabel.isBlank() -> toothCode
                locationLabel.contains("\uff08$toothCode\uff09") -> locationLabel
                else -> "$locationLabel\uff08$toothCode\uff09"
            }
        }

    // Staff-facing short text; falls back to patientLabel when clinicianLabel is blank.
    val brief: String get() = clinicianLabel.ifBlank { patientLabel }

    val displayPhotos: List<HopuChairsideReportPhotoDTO>
        get() = photos.ifEmpty { photoUrls.map { HopuChairsideReportPhotoDTO(it) } }
}
