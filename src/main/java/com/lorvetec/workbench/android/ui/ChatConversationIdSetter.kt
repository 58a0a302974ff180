/*
 * Serves as a one-argument callback that passes each conversation id, null included, to
 * setChatConversationId along with the held state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ChatConversationIdSetter(
    private val chatConversationId: MutableState<String?>,
): Function1<String?, Unit> {
  override fun invoke(conversationId: String?) {
    setChatConversationId(chatConversationId, conversationId)
  }
}
