/*
 * Asks for the next meeting-history page when the list composes a row near its end.
 * shouldPrefetchListPage decides from the row index, the visible row count and the has-more and
 * loading flags. When it agrees, loadMoreMeetingHistory receives those same flags together with
 * the session, page size, meeting list and error state, so the fetch can update the shared list
 * state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.prefetchMeetingHistory(
    index: Int,
    visibleMeetings: List<HopuMeetingTaskRecordingDTO>,
    hasMoreMeetingHistory: MutableState<Boolean>,
    isLoadingMoreMeetingHistory: MutableState<Boolean>,
    session: AppSession,
    meetingHistoryPageSize: Int,
    meetings: MutableState<List<HopuMeetingTaskRecordingDTO>>,
    meetingHistoryError: MutableState<String?>,
) {
    if (shouldPrefetchListPage(index, visibleMeetings.size, hasMoreMeetingHistory.value, isLoadingMoreMeetingHistory.value)) {
        loadMoreMeetingHistory(isLoadingMoreMeetingHistory, hasMoreMeetingHistory, session, meetingHistoryPageSize, meetings, meetingHistoryError)
    }
}
