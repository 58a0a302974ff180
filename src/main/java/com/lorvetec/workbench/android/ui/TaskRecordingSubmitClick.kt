/*
 * Click handler that holds the submit callback and five state holders, and calls
 * taskRecordingSubmit with them each time it is invoked.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class TaskRecordingSubmitClick(
    private val onSubmit: (taskId: String, recordingId: String, action: String) -> Boolean,
    private val recordingCompleted: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val completionQueued: MutableState<Boolean>,
    private val submittingAction: MutableState<String?>,
    private val owner: MutableState<String?>,
) : () -> Unit {
    /**
     * The MutableState holders are passed rather than their values, so taskRecordingSubmit works
     * with the state as it is at click time.
     */
    override fun invoke() = taskRecordingSubmit(
        onSubmit = onSubmit,
        recordingCompleted = recordingCompleted,
        isRecording = isRecording,
        completionQueued = completionQueued,
        submittingAction = submittingAction,
        owner = owner,
    )
}
