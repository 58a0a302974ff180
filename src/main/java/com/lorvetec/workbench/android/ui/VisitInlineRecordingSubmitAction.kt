/*
 * Wraps a call to visitInlineRecordingSubmit as a no-argument function object, so the submit step
 * can be passed wherever a () -> Unit is expected. It captures the submit callback, the task and
 * four state holders, and each call reruns the submit step with those same references.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuTaskDTO

internal class VisitInlineRecordingSubmitAction(
    private val onSubmit: (String, String, String) -> Boolean,
    private val task: HopuTaskDTO,
    private val recordingCompleted: MutableState<Boolean>,
    private val isRecording: MutableState<Boolean>,
    private val completionQueued: MutableState<Boolean>,
    private val submittingAction: MutableState<String?>,
) : Function0<Unit> {
    override operator fun invoke() {
        visitInlineRecordingSubmit(
            onSubmit = onSubmit,
            task = task,
            recordingCompleted = recordingCompleted,
            isRecording = isRecording,
            completionQueued = completionQueued,
            submittingAction = submittingAction,
        )
    }
}
