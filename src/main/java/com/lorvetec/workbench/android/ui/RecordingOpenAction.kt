/*
 * Opens a recording by id after clearing the detail message; a RecordingMessageSetter is passed so
 * the outcome message goes back into the same state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class RecordingOpenAction(
    private val onOpenRecording: (String, (String?) -> Unit) -> Unit,
    private val detailActionMessageState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(recordingId: String) {
        setDetailActionMessage(detailActionMessageState, null)
        onOpenRecording(recordingId, RecordingMessageSetter(detailActionMessageState))
    }
}
