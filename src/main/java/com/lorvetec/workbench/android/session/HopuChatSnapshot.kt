/*
 * Serializable chat state with messages, an optional conversation id, a boolean awaiting flag and
 * string-keyed confirmation states; every field has an empty or false default.
 */
package com.lorvetec.workbench.android.session

import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import kotlinx.serialization.Serializable

@Serializable
data class HopuChatSnapshot(
    val messages: List<HopuAssistantMessageDTO> = emptyList(),
    val conversationId: String? = null,
    val awaitingCollection: Boolean = false,
    val confirmationStates: Map<String, String> = emptyMap(),
)
