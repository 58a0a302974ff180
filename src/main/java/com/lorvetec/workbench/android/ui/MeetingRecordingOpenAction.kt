/*
 * Binds one meeting to the open-meeting callback and yields a no-argument action that opens that
 * meeting when invoked.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO

private class MeetingRecordingOpenAction(
    private val onOpenMeeting: (HopuMeetingTaskRecordingDTO) -> Unit,
    private val meeting: HopuMeetingTaskRecordingDTO,
) : () -> Unit {
    override fun invoke() {
        onOpenMeeting(meeting)
    }
}
