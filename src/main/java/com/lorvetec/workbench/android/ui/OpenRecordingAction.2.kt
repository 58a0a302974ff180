/*
 * Zero-argument callback that opens the captured recording id when invoked.
 */
package com.lorvetec.workbench.android.ui

private class OpenRecordingAction(
    private val onOpenRecording: (String) -> Unit,
    private val recordingId: String
) : () -> Unit {
    override fun invoke() = onOpenRecording(recordingId)
}
