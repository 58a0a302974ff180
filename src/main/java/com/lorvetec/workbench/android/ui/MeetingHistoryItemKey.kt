/*
 * Gives each lazy-list row the meeting's id as its key and ignores the index, so rows keep
 * identity as the list shifts.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO

private object MeetingHistoryItemKey : (Int, HopuMeetingTaskRecordingDTO) -> Any? {
    override fun invoke(index: Int, meeting: HopuMeetingTaskRecordingDTO): Any? {
            return meeting.id
    }
}
