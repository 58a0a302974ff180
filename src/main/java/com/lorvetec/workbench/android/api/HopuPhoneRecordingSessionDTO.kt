/*
 * Holds one phone recording session read from or written to JSON, optionally with a nested
 * recording and its id.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Only id and status are required; other fields default to null when absent, and snake_case keys
 * are written while camelCase keys are also accepted when decoding.
 */
@Serializable
data class HopuPhoneRecordingSessionDTO(
    val id: String,
    @SerialName("session_id")
    @JsonNames("sessionId")
    val sessionId: String? = null,
    val status: String,
    @SerialName("patient_id")
    @JsonNames("patientId")
    val patientId: String? = null,
    @SerialName("patient_name")
    @JsonNames("patientName")
    val patientName: String? = null,
    val scene: String? = null,
    val source: String? = null,
    val recording: HopuRecordingDTO? = null,
    @SerialName("recording_id")
    @JsonNames("recordingId")
    val recordingId: String? = null
)
