/*
 * Snapshot of a recording's local and remote ids, state, duration and submission request;
 * captureState defaults to STOPPED.
 */
package com.lorvetec.workbench.android.audio

data class TaskRecordingSnapshot(
    val localRecordingId: String,
    val recordingActive: Boolean,
    val captureState: ReliableRecordingCaptureState = ReliableRecordingCaptureState.STOPPED,
    val totalDurationSeconds: Int,
    val taskSubmissionRequested: Boolean,
    val remoteRecordingId: String,
)
