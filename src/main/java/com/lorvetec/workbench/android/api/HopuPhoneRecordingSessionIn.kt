/*
 * Holds one phone recording session decoded with kotlinx.serialization, which matches each field
 * against its snake_case JSON key or its camelCase alternative name.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * JSON may omit patientId and visitTaskId, which then become null; every other field has no
 * default, so decoding fails when one is missing.
 */
@Serializable
data class HopuPhoneRecordingSessionIn(
    @SerialName("session_id") @JsonNames("sessionId") val sessionId: String,
    @SerialName("patient_id") @JsonNames("patientId") val patientId: String? = null,
    @SerialName("patient_name") @JsonNames("patientName") val patientName: String,
    val scene: String,
    val source: String,
    @SerialName("started_at") @JsonNames("startedAt") val startedAt: String,
    @SerialName("visit_task_id") @JsonNames("visitTaskId") val visitTaskId: String? = null,
)
