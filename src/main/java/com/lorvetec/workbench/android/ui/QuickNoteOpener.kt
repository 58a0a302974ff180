/*
 * Opens a quick note by id. The detail message is cleared first, then requestQuickNoteDetail
 * receives the open callback with the id, error and in-progress states that track the request.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class QuickNoteOpener(
    private val detailActionMessageState: MutableState<String?>,
    private val onOpenQuickNote: (String, (String?) -> Unit) -> Unit,
    private val openingQuickNoteIdState: MutableState<String?>,
    private val quickNoteOpeningErrorState: MutableState<String?>,
    private val isOpeningQuickNoteState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(noteId: String) {
        // Reset before the request, so the detail message does not carry over from an earlier
        // action while the note opens.
        setDetailActionMessage(detailActionMessageState, null)
        requestQuickNoteDetail(
            onOpenQuickNote = onOpenQuickNote,
            openingQuickNoteIdState = openingQuickNoteIdState,
            quickNoteOpeningErrorState = quickNoteOpeningErrorState,
            isOpeningQuickNoteState = isOpeningQuickNoteState,
            noteId = noteId,
        )
    }
}
