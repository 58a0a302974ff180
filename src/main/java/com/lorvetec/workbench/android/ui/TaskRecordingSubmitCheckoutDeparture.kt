/*
 * A zero-argument click handler that forwards the dialog's shared recording and submission state,
 * tagged "checkout_departure", to taskRecordingDialogSubmit. It holds the MutableState objects
 * rather than snapshots of their values, so the call receives the same holders the dialog's other
 * callbacks share.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class TaskRecordingSubmitCheckoutDeparture(
    private val onSubmit: (String, String, String) -> Boolean,
    private val recordingCompleted: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val completionQueued: MutableState<Boolean>,
    private val submittingAction: MutableState<String?>,
    private val owner: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        taskRecordingDialogSubmit(onSubmit, recordingCompleted, isRecording, completionQueued, submittingAction, owner, "checkout_departure")
    }
}
