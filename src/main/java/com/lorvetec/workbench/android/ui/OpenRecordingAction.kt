/*
 * Opens a recording by id: the detail message is cleared before the call, and a
 * DetailActionMessageSetter is passed so that the result message lands in the same state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class OpenRecordingAction(
    private val onOpenRecording: (String, (String?) -> Unit) -> Unit,
    private val detailActionMessageState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(recordingId: String) {
        setDetailActionMessage(detailActionMessageState, null)
        onOpenRecording(recordingId, DetailActionMessageSetter(detailActionMessageState))
    }
}
