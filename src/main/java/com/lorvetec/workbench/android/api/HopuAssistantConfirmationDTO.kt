/*
 * Holds an assistant confirmation card decoded with kotlinx.serialization; it accepts both
 * snake_case and camelCase keys for multi-word fields, and every field except title falls back to
 * a default.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding fails when title is missing, because it is the only property without a default.
 */
@Serializable
data class HopuAssistantConfirmationDTO(
    @SerialName("action_id")
    @JsonNames("actionId")
    val actionID: String? = null,
    val action: String? = null,
    val title: String,
    val summary: String? = null,
    val scope: String? = null,
    val icon: String? = null,
    val fields: List<HopuAssistantConfirmationFieldDTO> = emptyList(),
    val metrics: List<HopuAssistantMetricDTO> = emptyList(),
    val actions: List<HopuAssistantActionItemDTO> = emptyList(),
    @SerialName("confirmation_text")
    @JsonNames("confirmationText")
    val confirmationText: String? = null,
    @SerialName("confirm_button_title")
    @JsonNames("confirmButtonTitle")
    val confirmButtonTitle: String? = null,
) {
    /**
     * Gives a non-null view of actionID, so a missing or null action_id reads as an empty string;
     * as a getter with no backing field, it is not serialized.
     */
    val actionId: String
        get() = actionID ?: ""
}
