/*
 * Holds one audit entry for a profile field change, built from JSON with kotlinx.serialization.
 * Each multiword property reads its snake_case key, and through JsonNames also accepts the
 * camelCase spelling on decode, while encoding always writes snake_case. Only id and fieldKey are
 * required; every other property falls back to null when its key is absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding throws a SerializationException when id, or both field_key and fieldKey, are missing,
 * since they have no defaults; confidence must be a JSON number that fits an Int.
 */
@Serializable
data class HopuProfileAuditItemDTO(
    val id: String,
    @SerialName("field_key") @JsonNames("fieldKey") val fieldKey: String,
    @SerialName("field_label") @JsonNames("fieldLabel") val fieldLabel: String? = null,
    @SerialName("field_group") @JsonNames("fieldGroup") val fieldGroup: String? = null,
    @SerialName("old_value") @JsonNames("oldValue") val oldValue: String? = null,
    @SerialName("new_value") @JsonNames("newValue") val newValue: String? = null,
    @SerialName("merge_action") @JsonNames("mergeAction") val mergeAction: String? = null,
    val reason: String? = null,
    val confidence: Int? = null,
    @SerialName("evidence_text") @JsonNames("evidenceText") val evidenceText: String? = null,
    @SerialName("source_type") @JsonNames("sourceType") val sourceType: String? = null,
    @SerialName("recording_id") @JsonNames("recordingId") val recordingId: String? = null,
    @SerialName("quick_note_id") @JsonNames("quickNoteId") val quickNoteId: String? = null,
    @SerialName("recording_scene") @JsonNames("recordingScene") val recordingScene: String? = null,
    @SerialName("recording_title") @JsonNames("recordingTitle") val recordingTitle: String? = null,
    @SerialName("operator_name") @JsonNames("operatorName") val operatorName: String? = null,
    val stage: String? = null,
    @SerialName("created_at") @JsonNames("createdAt") val createdAt: String? = null,
    val label: String? = null,
    val before: String? = null,
    val after: String? = null,
    val evidence: String? = null,
    val source: String? = null,
)
