/*
 * Holds the profile history events for one patient as a serializable JSON payload.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encodes the key as patient_id, and decoding also accepts patientId.
 */
@Serializable
data class HopuProfileHistoryDTO(
    @SerialName("patient_id") @JsonNames("patientId") val patientId: String,
    val items: List<HopuProfileHistoryEventDTO>,
)
