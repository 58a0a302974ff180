/*
 * Opens a chat message picked from the drawer. It switches to the chat tab, records the key to
 * focus and closes the drawer.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class OpenChatMessageHandler(
    private val tab: MutableState<MainTab>,
    private val focusedChatMessageKey: MutableState<String?>,
    private val drawerSearch: MutableState<String>,
    private val isDrawerOpen: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(messageKey: String) {
        tab.value = MainTab.Chat
        focusedChatMessageKey.value = messageKey
        // The search text is emptied, so the drawer starts without the old query.
        drawerSearch.value = ""
        isDrawerOpen.value = false
    }
}
