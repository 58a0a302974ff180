/*
 * Builds the meetings screen as lazy-list content: a recording item first, then a history title,
 * then either one loading, error or empty placeholder or one card per visible meeting. Each card
 * runs an effect that calls the page loader. The loader only fetches when that card is within the
 * last three rows, no load is running and more history remains. It appends new items to the shared
 * meetings state and updates the hasMore, loading and error states that this content reads on its
 * next pass.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlin.coroutines.cancellation.CancellationException

/**
 * Because it is a (LazyListScope) -> Unit, an instance fits wherever lazy list content of that
 * type is expected; it keeps no state of its own and reads every flag through the passed
 * MutableState holders.
 */
internal class MeetingRecordingListContent(
    private val visibleMeetings: List<HopuMeetingTaskRecordingDTO>,
    private val showDatePickerState: MutableState<Boolean>,
    private val selectedAppointmentDateState: MutableState<String>,
    private val session: AppSession,
    private val activeSessionIdState: MutableState<String?>,
    private val activeRecoveringState: MutableState<Boolean>,
    private val activeDurationSecondsState: MutableState<Int>,
    private val anotherRecordingActiveState: MutableState<Boolean>,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onChanged: () -> Unit,
    private val permissionMessageState: MutableState<String?>,
    private val meetingsState: MutableState<List<HopuMeetingTaskRecordingDTO>>,
    private val localPendingMeetingsState: MutableState<List<HopuMeetingTaskRecordingDTO>>,
    private val meetingHistoryLoadingState: MutableState<Boolean>,
    private val meetingHistoryErrorState: MutableState<String?>,
    private val hasMoreMeetingHistoryState: MutableState<Boolean>,
    private val isLoadingMoreMeetingHistoryState: MutableState<Boolean>,
    private val meetingHistoryPageSize: Int,
    private val onOpenMeeting: (HopuMeetingTaskRecordingDTO) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            with(MeetingRecordingItem(
                showDatePicker = showDatePickerState,
                selectedAppointmentDate = selectedAppointmentDateState,
                session = session,
                activeSessionId = activeSessionIdState,
                activeRecovering = activeRecoveringState,
                activeDurationSeconds = activeDurationSecondsState,
                anotherRecordingActive = anotherRecordingActiveState,
                context = context,
                permissionLauncher = permissionLauncher,
                onChanged = onChanged,
                permissionMessage = permissionMessageState,
                meetings = meetingsState,
                localPendingMeetings = localPendingMeetingsState
            )) { invoke() }
        }
        listScope.item {
            MeetingHistorySectionTitle()
        }
        when {
            // Placeholders are checked in this order: loading, then error, then empty, and each
            // applies only while no rows are visible; once rows exist, loading and errors appear
            // after the rows instead.
            meetingHistoryLoadingState.value && visibleMeetings.isEmpty() -> listScope.item { MeetingHistoryLoadingPlaceholder() }
            meetingHistoryErrorState.value != null && visibleMeetings.isEmpty() -> listScope.item {
                MeetingHistoryErrorNotice(
                    error = meetingHistoryErrorState.value
                )
            }
            visibleMeetings.isEmpty() -> listScope.item { MeetingHistoryEmptyPlaceholder() }
            else -> listScope.itemsIndexed(visibleMeetings, key = { _, item -> meetingRecordingItemKey(item) }) { index, dto ->
                LaunchedEffect(
                    index,
                    visibleMeetings.size,
                    hasMoreMeetingHistoryState.value
                ) {
                    // The effect keys restart this check when the row index, the row count or the
                    // hasMore flag changes, so a finished page that adds rows makes the rows near
                    // the new end check again.
                    MeetingHistoryPageLoader(
                        currentIndex = index,
                        rows = visibleMeetings,
                        hasMoreState = hasMoreMeetingHistoryState,
                        isLoadingMoreState = isLoadingMoreMeetingHistoryState,
                        session = session,
                        pageSize = meetingHistoryPageSize,
                        meetingsState = meetingsState,
                        errorState = meetingHistoryErrorState
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    MeetingHistoryCardIos(dto = dto, onOpen = MeetingOpenAction(onOpenMeeting, dto))
                }
            }
        }
        if (isLoadingMoreMeetingHistoryState.value) {
            listScope.item { MeetingHistoryLoadingMore() }
        }
        // With rows present, an error appears as text below the rows rather than replacing them.
        if (meetingHistoryErrorState.value != null && visibleMeetings.isNotEmpty()) {
            listScope.item { Text(meetingHistoryErrorState.value!!, color = hopuDanger, style = hopuFontSettingsContent) }
        }
    }
}

// Fetches the next history page once the list has been scrolled close to its last row.
private suspend fun MeetingHistoryPageLoader(
    currentIndex: Int,
    rows: List<HopuMeetingTaskRecordingDTO>,
    hasMoreState: MutableState<Boolean>,
    isLoadingMoreState: MutableState<Boolean>,
    session: AppSession,
    pageSize: Int,
    meetingsState: MutableState<List<HopuMeetingTaskRecordingDTO>>,
    errorState: MutableState<String?>
) {
    // Only the last three rows trigger a fetch: with 20 rows, rows.size - 3 is 17, so indices 17,
    // 18 and 19 pass and index 16 returns early.
    if (currentIndex < rows.size - 3 || !hasMoreState.value || isLoadingMoreState.value) return
    isLoadingMoreState.value = true
    errorState.value = null
    try {
        // The offset is the number of rows currently visible, so with 20 rows and pageSize 20 the
        // request starts at item 20.
        val page = session.api.meetingTaskRecordings(pageSize, rows.size)
        // Items already present by id are dropped; items with a null id are never in the set, so
        // they are always appended.
        val existingIds = meetingsState.value.mapNotNull { it.id }.toSet()
        meetingsState.value = meetingsState.value +
            page.items.filter { item -> item.id !in existingIds }
        // With offset 20, 20 items and total 45, 40 < 45 keeps hasMore true; an empty page ends
        // paging even if total is larger.
        hasMoreState.value = page.offset + page.items.size < page.total && page.items.isNotEmpty()
    } catch (error: Exception) {
        // Cancellation from the effect being restarted or leaving composition is rethrown, so it
        // is not shown as a load error.
        if (error is CancellationException) throw error
        errorState.value = error.message ?: "办会历史加载失败"
        // hasMore stays true after a failure so that a later effect run can retry the same page.
        hasMoreState.value = true
    } finally {
        // Clearing the flag in finally releases the guard on success, failure and cancellation
        // alike.
        isLoadingMoreState.value = false
    }
}

/**
 * As a data class, two instances with the same operation and meeting compare equal.
 */
private data class MeetingOpenAction(
    private val operation: (HopuMeetingTaskRecordingDTO) -> Unit,
    private val meeting: HopuMeetingTaskRecordingDTO
) : () -> Unit {
    override fun invoke() {
        operation(meeting)
    }
}
