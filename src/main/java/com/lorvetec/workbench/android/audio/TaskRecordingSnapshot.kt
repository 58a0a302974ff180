package com.lorvetec.workbench.android.audio

/**
 * captureState defaults to STOPPED, so constructor callers may omit it.
 */
data class TaskRecordingSnapshot(
    val sessionId: String,
    val recordingActive: Boolean,
    val captureState: ReliableRecordingCaptureState = ReliableRecordingCaptureState.STOPPED,
    val durationSeconds: Int,
    val submissionRequested: Boolean,
    val remoteRecordingId: String,
)
