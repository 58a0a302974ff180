/*
 * Renders one chat row in a lazy list. It reads the message at the given index and compares its
 * key with the highlighted key. It then hands a bubble the shared confirmation, sending and
 * patient-detail state. Each callback is a handler object built from the same mutable state
 * holders, coroutine scope and session, so every row's handlers share that state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

internal class ChatMessageItem(
    private val items: List<Any?>,
    private val confirmationStates: MutableMap<String, String>,
    private val highlightedMessageKey: MutableState<String?>,
    private val isSending: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val messages: MutableList<HopuAssistantMessageDTO>,
    private val session: AppSession,
    private val conversationId: String?,
    private val onConversationIdChange: (String?) -> Unit,
    private val onAwaitingCollectionChange: (Boolean) -> Unit,
    private val assistantFeed: AssistantFeedController,
    private val isLoadingChatPatient: MutableState<Boolean>,
    private val chatPatientError: MutableState<String?>,
    private val chatPatientDetail: MutableState<HopuPatientDTO?>,
    private val onNotificationAction: (HopuAssistantMessageDTO) -> Unit,
) {
    /**
     * Called once per list index. The LazyItemScope parameter shadows the scope field, which is
     * why the coroutine scope is reached through this.scope below.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every entry of items must be a HopuAssistantMessageDTO; any other value, null included,
        // makes this cast throw ClassCastException.
        val message = items[i] as HopuAssistantMessageDTO
        val key = chatMessageKey(i, message)
        ChatMessageBubble(
            message = message,
            highlighted = highlightedMessageKeyOf(highlightedMessageKey) == key,
            confirmationStates = confirmationStates,
            disabled = isSendingOf(isSending),
            onAction = ResolveConfirmationHandler(confirmationStates, this.scope, isSending, messages, session, conversationId, onConversationIdChange, onAwaitingCollectionChange, assistantFeed),
            onOpenPatient = OpenPatientHandler(this.scope, isLoadingChatPatient, chatPatientError, session, chatPatientDetail),
            onNotificationAction = NotificationActionHandler(onNotificationAction, this.scope, isLoadingChatPatient, chatPatientError, session, chatPatientDetail),
        )
    }
}
