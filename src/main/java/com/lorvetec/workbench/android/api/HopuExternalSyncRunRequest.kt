/*
 * Serializable request body for a sync run: each multi-word field is written under its snake_case
 * name, and decoding also accepts the camelCase alternative through JsonNames.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The opt-in is needed because JsonNames is experimental. When fields are absent, rows stays null,
 * contextRows and patientInfoSourceAppointmentKeys become empty lists, and mode becomes "import".
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuExternalSyncRunRequest(
    @JsonNames("appointmentDate")
    @SerialName("appointment_date")
    val appointmentDate: String,
    val rows: List<HopuExternalSyncImportRowRequest>? = null,
    @JsonNames("contextRows")
    @SerialName("context_rows")
    val contextRows: List<HopuExternalSyncImportRowRequest> = emptyList(),
    @JsonNames("patientInfoSourceAppointmentKeys")
    @SerialName("patient_info_source_appointment_keys")
    val patientInfoSourceAppointmentKeys: List<String> = emptyList(),
    val mode: String = "import",
)
