/*
 * Holds one chairside checklist record decoded from JSON with kotlinx.serialization, accepting
 * snake_case keys as alternatives to the property names; every field has a default, so a missing
 * key decodes to empty, zero, null or "ready".
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes the camelCase property names, since JsonNames only adds names accepted while
 * decoding.
 */
@Serializable
data class HopuChairsideChecklistDTO(
    @JsonNames("record_id")
    val recordId: String = "",
    val photos: List<HopuChairsidePhotoDTO> = emptyList(),
    @JsonNames("confirm_revision")
    val confirmRevision: Int = 0,
    @JsonNames("signing_doctor")
    val signingDoctor: HopuChairsideSigningDoctorDTO? = null,
    @JsonNames("signing_doctor_options")
    val signingDoctorOptions: List<HopuChairsideSigningDoctorDTO> = emptyList(),
    @JsonNames("default_signing_doctor_id")
    val defaultSigningDoctorId: String = "",
    @JsonNames("summary_status")
    val summaryStatus: String = "ready"
)
