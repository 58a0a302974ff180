/*
 * Holds a required patient id and scene; patient id is written as patient_id but also decoded from
 * patientId.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuRecordingRebindDTO(
    @SerialName("patient_id") @JsonNames("patientId") val patientId: String,
    val scene: String,
)
