/*
 * Serializable payload holding a required client operation id and an optional conversation id that
 * defaults to null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Writes snake_case keys, but also accepts the camelCase keys when decoding.
 */
@Serializable
data class HopuAssistantActionIn(
    @JsonNames("conversationId") @SerialName("conversation_id") val conversationId: String? = null,
    @JsonNames("clientOperationId") @SerialName("client_operation_id") val clientOperationId: String,
)
