/*
 * Text-change callback that stores each new note text into the shared note state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class NoteChangeHandler(
    private val note: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        setFeedbackNote(note, text)
    }
}
