/*
 * Holds one profile history event as a kotlinx.serialization DTO, with optional metadata, changed
 * field names and audit items.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Multi-word keys encode as snake_case, but decoding also accepts camelCase through JsonNames;
 * missing optional keys default to null or empty lists, while id and title must be present.
 */
@Serializable
data class HopuProfileHistoryEventDTO(
    val id: String,
    val title: String,
    val source: String? = null,
    val scene: String? = null,
    @SerialName("created_at") @JsonNames("createdAt") val createdAt: String? = null,
    @SerialName("recording_id") @JsonNames("recordingId") val recordingId: String? = null,
    @SerialName("operator_name") @JsonNames("operatorName") val operatorName: String? = null,
    @SerialName("changed_fields") @JsonNames("changedFields") val changedFields: List<String> = emptyList(),
    val changes: List<HopuProfileAuditItemDTO> = emptyList(),
    val summary: String? = null,
)
