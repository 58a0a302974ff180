/*
 * Holds a sync preview for one appointment date, read from JSON that may use snake_case keys or
 * their camelCase aliases; only appointmentDate is required, so any other missing key falls back
 * to its default.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * With default Json settings, fields still equal to their defaults are left out when encoding, and
 * snake_case keys are written.
 */
@Serializable
data class HopuExternalSyncPreviewDTO(
    @SerialName("appointment_date")
    @JsonNames("appointmentDate")
    val appointmentDate: String,
    @SerialName("source_system")
    @JsonNames("sourceSystem")
    val sourceSystem: String = "",
    @SerialName("sync_reminder_enabled")
    @JsonNames("syncReminderEnabled")
    val syncReminderEnabled: Boolean = true,
    @SerialName("missing_doctor_names")
    @JsonNames("missingDoctorNames")
    val missingDoctorNames: List<String> = emptyList(),
    val total: Int = 0,
    val selectable: Int = 0,
    val selected: Int = 0,
    val items: List<HopuExternalSyncPreviewItemDTO> = emptyList(),
    val counts: Map<String, Int> = emptyMap(),
)
