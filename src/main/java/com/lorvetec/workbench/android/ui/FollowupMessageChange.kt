/*
 * Text-change callback that forwards each new text to setFollowupMessage with the held message
 * state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class FollowupMessageChange(
    private val message: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) = setFollowupMessage(message, text)
}
