/*
 * Declares a serializable record for one timeline entry; decoding requires id, kind, cursor and
 * createdAt.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every other property has a default, so a missing key decodes to null, or to an empty JSON object
 * for cardPayload, rather than failing.
 */
@Serializable
data class HopuAssistantTimelineItemDTO(
    val id: String,
    val kind: String,
    val notificationType: String? = null,
    val title: String? = null,
    val body: String? = null,
    val cardPayload: JsonObject = JsonObject(emptyMap()),
    val readAt: String? = null,
    val role: String? = null,
    val content: String? = null,
    val messagePayload: HopuAssistantMessageDTO? = null,
    val schemaVersion: Int? = null,
    val conversationId: String? = null,
    val actionId: String? = null,
    val actionStatus: String? = null,
    val requestMessageId: String? = null,
    val cursor: String,
    val createdAt: String,
)
