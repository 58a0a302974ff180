/*
 * Serializable payload of text plus a required client operation id, with an optional conversation
 * id that is null when left out.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Encoding writes the snake_case keys, and decoding also accepts the camelCase keys through
 * JsonNames.
 */
@Serializable
data class HopuAssistantMessageIn(
    @JsonNames("conversationId")
    @SerialName("conversation_id")
    val conversationId: String? = null,
    val text: String,
    @JsonNames("clientOperationId")
    @SerialName("client_operation_id")
    val clientOperationId: String,
)
