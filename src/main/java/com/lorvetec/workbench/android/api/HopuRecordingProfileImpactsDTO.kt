/*
 * Holds one recording's id with optional patient, scene and profile audit items, all defaulting to
 * null or empty when absent from JSON.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Keys are written in snake_case, while decoding also accepts the camelCase alias from JsonNames.
 */
@Serializable
data class HopuRecordingProfileImpactsDTO(
    @SerialName("recording_id") @JsonNames("recordingId")
    val recordingId: String,
    @SerialName("patient_id") @JsonNames("patientId")
    val patientId: String? = null,
    @SerialName("patient_name") @JsonNames("patientName")
    val patientName: String? = null,
    val scene: String? = null,
    val items: List<HopuProfileAuditItemDTO> = emptyList(),
)
