/*
 * Thin suspend wrappers that send an assistant reply, or a confirm or cancel decision, through the
 * session's API and return the resulting assistant message.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.session.AppSession

/**
 * The accepted flag alone picks confirm or cancel, and the same action, conversation and operation
 * ids go to either call.
 */
internal suspend fun resolveAssistantReply(
    accepted: Boolean,
    session: AppSession,
    actionId: String,
    conversationId: String?,
    operationId: String,
): HopuAssistantMessageDTO =
    if (accepted) {
        session.api.confirmAssistantAction(actionId, conversationId, operationId)
    } else {
        session.api.cancelAssistantAction(actionId, conversationId, operationId)
    }

internal suspend fun sendAssistantMessage(
    session: AppSession,
    conversationId: String?,
    text: String,
    operationId: String,
): HopuAssistantMessageDTO = session.api.assistantMessage(conversationId, text, operationId)
