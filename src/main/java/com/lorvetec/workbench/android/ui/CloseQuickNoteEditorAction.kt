/*
 * A callback object that, when invoked, passes the saving flag, the speech-stop callback holder
 * and the editor-visibility flag to patientDetailDialogCloseQuickNoteEditor.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class CloseQuickNoteEditorAction(
    private val isSavingQuickNote: MutableState<Boolean>,
    private val stopQuickNoteSpeech: MutableState<() -> Unit>,
    private val showQuickNoteEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = patientDetailDialogCloseQuickNoteEditor(isSavingQuickNote, stopQuickNoteSpeech, showQuickNoteEditor)
}
