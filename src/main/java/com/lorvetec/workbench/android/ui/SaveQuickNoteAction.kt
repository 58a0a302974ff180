/*
 * Starts a quick-note save. It stops any speech capture, marks the note as saving, picks the
 * content for the current input mode and rejects blank input locally. Otherwise it hands the
 * content and the mode key to onQuickNote, along with a ReloadAfterQuickNote callback that later
 * resets the saving flag and the drafts.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import java.io.File

private class SaveQuickNoteAction(
    private val quickNoteVoiceContent: String,
    private val onQuickNote: (String, String, (Boolean) -> Unit) -> Unit,
    private val stopQuickNoteSpeech: MutableState<() -> Unit>,
    private val isSavingQuickNote: MutableState<Boolean>,
    private val quickNoteMessage: MutableState<String?>,
    private val quickNoteInputMode: MutableState<QuickNoteInputMode>,
    private val quickNoteTextDraft: MutableState<String>,
    private val onReload: (String, (String) -> Unit) -> Unit,
    private val patient: HopuPatientDTO,
    private val quickNoteVoiceDraft: MutableState<String>,
    private val quickNoteLiveTranscript: MutableState<String>,
    private val quickNoteAudio: MutableState<File?>,
    private val showQuickNoteEditor: MutableState<Boolean>,
    private val detailActionMessage: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        stopQuickNoteSpeech.value.invoke()
        isSavingQuickNote.value = true
        quickNoteMessage.value = null
        val mode = quickNoteInputMode.value
        val content = when (mode) {
            QuickNoteInputMode.Text -> quickNoteTextDraft.value.trim()
            // Voice mode uses the string fixed when this action was built, while text mode reads
            // the draft state at invoke time. Both are trimmed, so "  hi  " is sent as "hi".
            QuickNoteInputMode.Voice -> quickNoteVoiceContent.trim()
        }
        // Whitespace-only input becomes empty after the trim and fails here. The saving flag set
        // above is reverted, so the button does not stay in its saving state.
        if (content.isBlank()) {
            isSavingQuickNote.value = false
            quickNoteMessage.value = "请先输入文字或录一段语音"
            return
        }
        onQuickNote(
            content,
            mode.accessibilityKey,
            ReloadAfterQuickNote(
                onReload = onReload,
                patient = patient,
                isSavingQuickNote = isSavingQuickNote,
                quickNoteTextDraft = quickNoteTextDraft,
                quickNoteVoiceDraft = quickNoteVoiceDraft,
                quickNoteLiveTranscript = quickNoteLiveTranscript,
                quickNoteAudio = quickNoteAudio,
                quickNoteMessage = quickNoteMessage,
                showQuickNoteEditor = showQuickNoteEditor,
                detailActionMessage = detailActionMessage,
            )
        )
    }
}
