/*
 * Holds the current tenant's settings for kotlinx.serialization. Each flag is read from its
 * snake_case key or from a camelCase alternative, and a missing key falls back to its default.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * A missing key turns off the non-null switches. The patient-source fields default to null, so
 * "not sent" stays distinct from false or an empty list. Encoding writes only the snake_case
 * names.
 */
@Serializable
data class HopuCurrentTenantDTO @OptIn(ExperimentalSerializationApi::class) constructor(
    val id: String = "",
    val name: String = "",
    @SerialName("full_mouth_enabled") @JsonNames("fullMouthEnabled") val fullMouthEnabled: Boolean = false,
    @SerialName("parallel_consultation_switchboard_enabled")
    @JsonNames("parallelConsultationSwitchboardEnabled")
    val parallelConsultationSwitchboardEnabled: Boolean = false,
    @SerialName("doctor_switchboard_enabled") @JsonNames("doctorSwitchboardEnabled") val doctorSwitchboardEnabled: Boolean = false,
    @SerialName("assist_recording_enabled") @JsonNames("assistRecordingEnabled") val assistRecordingEnabled: Boolean = false,
    @SerialName("patient_source_config_enabled")
    @JsonNames("patientSourceConfigEnabled")
    val patientSourceConfigEnabled: Boolean? = null,
    @SerialName("patient_source_options") @JsonNames("patientSourceOptions") val patientSourceOptions: List<String>? = null,
    @SerialName("effective_patient_source_options")
    @JsonNames("effectivePatientSourceOptions")
    val effectivePatientSourceOptions: List<String>? = null,
)
