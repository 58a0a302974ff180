/*
 * Stores each edit of the reject note in its state, cut to the first 500 characters.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class FollowupRejectNoteChange(
    private val noteState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        noteState.value = text.take(500)
    }
}
