/*
 * Handles the result of a quick-note save. It always clears the saving flag first. On success it
 * resets the text, voice and transcript drafts and the audio file, closes the editor and asks the
 * host to reload the patient. On failure it keeps the drafts and shows an error message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import java.io.File

private class ReloadAfterQuickNote(
    private val onReload: (String, (String) -> Unit) -> Unit,
    private val patient: HopuPatientDTO,
    private val isSavingQuickNote: MutableState<Boolean>,
    private val quickNoteTextDraft: MutableState<String>,
    private val quickNoteVoiceDraft: MutableState<String>,
    private val quickNoteLiveTranscript: MutableState<String>,
    private val quickNoteAudio: MutableState<File?>,
    private val quickNoteMessage: MutableState<String?>,
    private val showQuickNoteEditor: MutableState<Boolean>,
    private val detailActionMessage: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(saved: Boolean) {
        isSavingQuickNote.value = false
        if (saved) {
            quickNoteTextDraft.value = ""
            quickNoteVoiceDraft.value = ""
            quickNoteLiveTranscript.value = ""
            quickNoteAudio.value = null
            quickNoteMessage.value = null
            showQuickNoteEditor.value = false
            // The reload callback gets the patient id and writes any message it reports into
            // detailActionMessage.
            onReload(patient.id, SetDetailActionMessage(detailActionMessage))
        } else {
            quickNoteMessage.value = "随手记保存失败，请稍后重试"
        }
    }
}
