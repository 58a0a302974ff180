package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.api.HopuAssistantTimelineItemDTO
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A null or non-numeric cursor counts as 0.
 */
private fun String?.cursorValue(): Long = this?.toLongOrNull() ?: 0L

/**
 * Failure 1 waits 1s, failure 3 waits 4s, and failure 7 or later waits 60s. Counts of 0 or below
 * are treated like failure 1.
 */
fun assistantSocketRetryDelayMillis(failureCount: Int): Long =
    longArrayOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L, 30_000L, 60_000L)
        .getOrElse((failureCount - 1).coerceAtLeast(0)) { 60_000L }

fun assistantCursorAction(
    lastCursor: Long,
    incomingCursor: String?,
    previousCursor: String?,
    hasMessage: Boolean,
): AssistantCursorAction {
    // Cursors not newer than the last one seen are dropped, which also covers duplicates.
    if (incomingCursor.cursorValue() <= lastCursor) return AssistantCursorAction.Ignore
    // Append only when this event directly follows the last seen cursor and carries a message. Any
    // gap needs a pull.
    return if (previousCursor.cursorValue() == lastCursor && hasMessage) AssistantCursorAction.Append else AssistantCursorAction.Pull
}

fun assistantTimelineMessage(
    item: HopuAssistantTimelineItemDTO,
    onConfirmationState: (actionId: String, state: String) -> Unit = { _, _ -> },
): HopuAssistantMessageDTO {
    if (item.kind == "notification") {
        return HopuAssistantMessageDTO(
            id = item.id,
            role = "assistant",
            kind = "notification",
            notificationType = item.notificationType,
            title = item.title,
            body = item.body,
            cardPayload = item.cardPayload,
            cursor = item.cursor,
            createdAt = item.createdAt,
        )
    }
    // A missing payload gives a default message, so the copy below still sets id, role and cursor.
    val message = item.messagePayload ?: HopuAssistantMessageDTO()
    val actionId = message.confirmation?.actionID
    // Any status other than confirmed or cancelled, including null, is reported as expired.
    if (actionId != null) {
        onConfirmationState(
            actionId,
            when (item.actionStatus) {
                "confirmed" -> "confirmed"
                "cancelled" -> "cancelled"
                else -> "expired"
            },
        )
    }
    // Any role other than "user" is shown as assistant.
    return message.copy(
        id = item.id,
        role = if (item.role == "user") "user" else "assistant",
        content = item.content ?: message.reply.orEmpty(),
        kind = "chat",
        cursor = item.cursor,
        createdAt = item.createdAt,
        actionStatus = item.actionStatus,
    )
}

/**
 * A missing key, JSON null or whitespace-only value gives null. A non-primitive value makes
 * jsonPrimitive throw.
 */
fun HopuAssistantMessageDTO.cardText(key: String): String? =
    cardPayload[key]
        ?.jsonPrimitive
        ?.contentOrNull
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

/**
 * A missing or blank action reads as "none".
 */
val HopuAssistantMessageDTO.notificationAction: String
    get() = cardText("action").orEmpty().ifBlank { "none" }
