/*
 * Dismiss callback that passes the caller's onDismiss to meetingRecordingDialogRequestDismiss.
 */
package com.lorvetec.workbench.android.ui

internal class MeetingRecordingDismissRequest(
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        meetingRecordingDialogRequestDismiss(onDismiss)
    }
}
