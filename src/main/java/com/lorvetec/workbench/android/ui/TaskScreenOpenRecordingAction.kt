/*
 * Turns the recording-center callback into a no-argument action for one recording, with both
 * optional arguments null.
 */
package com.lorvetec.workbench.android.ui

private class TaskScreenOpenRecordingAction(
    private val onOpenRecordingCenter: (String, String?, Int?) -> Unit,
    private val recordingId: String,
) : () -> Unit {
    override fun invoke() {
        onOpenRecordingCenter.invoke(recordingId, null, null)
    }
}
