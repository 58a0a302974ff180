/*
 * Handler that sets the shared main-tab state to the chat tab.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class SelectChatTabAction(
    private val tab: MutableState<MainTab>,
) : () -> Unit {
    override fun invoke() {
        tab.value = MainTab.Chat
    }
}
