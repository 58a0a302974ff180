/*
 * Callback that clears the focused chat message key by writing null into its shared Compose state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class ClearFocusedChatMessageKey(
    private val focusedChatMessageKeyDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        focusedChatMessageKeyDelegate.value = null
    }

}
