/*
 * Bundles all the state and callbacks that resolveAssistantConfirmation needs into one function
 * object, so a card can resolve a confirmation by passing only the confirmation and an approve
 * flag. Each call forwards every captured value unchanged along with those two arguments.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuAssistantConfirmationDTO
import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

/**
 * conversationId is copied when the handler is built, so a later change reaches calls only through
 * a new handler. The map, the list and isSendingState are shared references to the caller's live
 * state.
 */
internal class ResolveConfirmationHandler(
    private val confirmationStates: MutableMap<String, String>,
    private val scope: CoroutineScope,
    private val isSendingState: MutableState<Boolean>,
    private val messages: MutableList<HopuAssistantMessageDTO>,
    private val session: AppSession,
    private val conversationId: String?,
    private val onConversationIdChange: (String?) -> Unit,
    private val onAwaitingCollectionChange: (Boolean) -> Unit,
    private val assistantFeed: AssistantFeedController,
) : (HopuAssistantConfirmationDTO, Boolean) -> Unit {
    override fun invoke(
        confirmation: HopuAssistantConfirmationDTO,
        approved: Boolean,
    ) {
        resolveAssistantConfirmation(
            confirmationStates = confirmationStates,
            scope = scope,
            isSendingState = isSendingState,
            messages = messages,
            session = session,
            conversationId = conversationId,
            onConversationIdChange = onConversationIdChange,
            onAwaitingCollectionChange = onAwaitingCollectionChange,
            assistantFeed = assistantFeed,
            confirmation = confirmation,
            approved = approved,
        )
    }
}
