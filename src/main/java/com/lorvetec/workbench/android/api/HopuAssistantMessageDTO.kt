/*
 * Holds one assistant message decoded from JSON with kotlinx.serialization, and every property has
 * a default, so missing keys decode without error.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.JsonObject

/**
 * When the JSON has no content key, content is taken from reply, or is an empty string if reply is
 * also absent; conversation_id is also read under the name conversationId.
 */
@Serializable
data class HopuAssistantMessageDTO(
    val id: String? = null,
    @SerialName("conversation_id")
    @JsonNames("conversationId")
    val conversationID: String? = null,
    val status: String? = null,
    val reply: String? = null,
    val confirmation: HopuAssistantConfirmationDTO? = null,
    val role: String = "assistant",
    val content: String = reply.orEmpty(),
    val confirmations: List<HopuAssistantConfirmationDTO> = emptyList(),
    val result: HopuAssistantResultDTO? = null,
    val userMessageId: String? = null,
    val userCursor: String? = null,
    val assistantMessageId: String? = null,
    val assistantCursor: String? = null,
    val timelineKind: String? = null,
    val notificationType: String? = null,
    val title: String? = null,
    val body: String? = null,
    val cardPayload: JsonObject = JsonObject(emptyMap()),
    val cursor: String? = null,
    val createdAt: String? = null,
    val actionStatus: String? = null,
) {
    /**
     * This getter-only alias has no backing field, so it is not serialized and always mirrors
     * conversationID.
     */
    val conversationId: String? get() = conversationID
}
