/*
 * Carries one quick note's identifier with an optional patient, scene and list of profile audit
 * items, as decoded from or encoded to JSON.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding also accepts the listed alternative keys. quickNoteId must appear under one of its
 * names, while absent optional fields become null or an empty list.
 */
@Serializable
data class HopuQuickNoteProfileImpactsDTO(
    @JsonNames("quick_note_id", "noteId", "note_id") val quickNoteId: String,
    @SerialName("patient_id") @JsonNames("patientId") val patientId: String? = null,
    @SerialName("patient_name") @JsonNames("patientName") val patientName: String? = null,
    val scene: String? = null,
    val items: List<HopuProfileAuditItemDTO> = emptyList(),
)
