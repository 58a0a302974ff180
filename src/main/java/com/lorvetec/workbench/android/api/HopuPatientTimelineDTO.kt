/*
 * Holds one patient timeline entry decoded from JSON with kotlinx.serialization. Every field is
 * nullable and defaults to null, so a missing key decodes without an error.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The five snake_case fields also accept their camelCase names through JsonNames, but only when
 * decoding. Encoding always writes the SerialName spelling.
 */
@Serializable
data class HopuPatientTimelineDTO(
    val id: String? = null,
    val type: String? = null,
    val time: String? = null,
    val summary: String? = null,
    val source: String? = null,
    val title: String? = null,
    val detail: String? = null,
    @SerialName("from_recording") @JsonNames("fromRecording") val fromRecording: Boolean? = null,
    @SerialName("source_type") @JsonNames("sourceType") val sourceType: String? = null,
    @SerialName("source_id") @JsonNames("sourceId") val sourceId: String? = null,
    @SerialName("recording_id") @JsonNames("recordingId") val recordingId: String? = null,
    @SerialName("quick_note_id") @JsonNames("quickNoteId") val quickNoteId: String? = null
)
