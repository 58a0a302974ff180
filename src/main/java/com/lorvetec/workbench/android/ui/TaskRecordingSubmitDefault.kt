/*
 * A zero-argument click handler that forwards the dialog's shared recording and submission state
 * to taskRecordingDialogSubmit. It omits the action tag, so that function's default value for its
 * action parameter applies, unlike the consultation and checkout-departure handlers.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class TaskRecordingSubmitDefault(
    private val onSubmit: (String, String, String) -> Boolean,
    private val recordingCompleted: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val completionQueued: MutableState<Boolean>,
    private val submittingAction: MutableState<String?>,
    private val owner: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        taskRecordingDialogSubmit(onSubmit, recordingCompleted, isRecording, completionQueued, submittingAction, owner)
    }
}
