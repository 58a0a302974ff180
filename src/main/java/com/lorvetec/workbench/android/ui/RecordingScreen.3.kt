package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.RecordingRange
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.session.AppSession
import java.util.concurrent.atomic.AtomicBoolean

private suspend fun loadRecordings(
  session: AppSession,
  state: RecordingState,
  page: Int = 1,
  recordings: MutableState<List<HopuRecordingDTO>>,
  counts: MutableState<Map<String, Int>>,
  staff: MutableState<List<HopuStaffDTO>>,
  loading: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  watchedKeys: MutableState<Set<String>>,
  selectedRecording: MutableState<HopuRecordingDTO?>,
  currentPage: MutableIntState,
  hasMore: MutableState<Boolean>,
  selectedRange: MutableState<RecordingRange>,
  onStateMoved: (RecordingState) -> Unit,
  loadingMore: AtomicBoolean,
  refresh: Boolean = false,
  loadMore: Boolean = false,
  error: MutableState<String?>,
  onPendingRemoteReady: () -> Unit,
  requestGate: RecordingRequestGate,
) {
  if (refresh && refreshing.value) return
  // Only one load-more runs at a time. The flag is released at the end, and refresh calls never
  // take it.
  if (!refresh && loadMore && !loadingMore.compareAndSet(false, true)) return
  val startedState = state
  val startedRange = selectedRange.value
  val token = requestGate.begin()
  val previousWatched = watchedKeys.value
  // Captured before the request, because a successful load overwrites watchedKeys and moves are
  // detected against the earlier keys.
  val shouldWatchRefresh = state.isProcessingRecordingState() && previousWatched.isNotEmpty()
  if (refresh) refreshing.value = true
  else if (!loadMore && selectedRecording.value == null) loading.value = true
  if (!loadMore) error.value = null
  runCatching {
    if (!refresh && !loadMore) {
      // A failed staff fetch keeps the previous staff list instead of failing the page load.
      staff.value = runCatching { session.api.staff() }.getOrElse { staff.value }
    }
    session.api.recordingPage(state = state, page = page, pageSize = 10, range = startedRange)
  }
    .onSuccess { response ->
      // Ignore responses superseded by a newer request or a changed range.
      if (requestGate.isCurrent(token) && startedState == state && startedRange == selectedRange.value) {
        val sorted = response.items.recordingsVisibleToCurrentUser(session).sortedByDescending { it.recordingSortEpoch() }
        val pendingRemoteReady = selectedRecording.value?.let { local ->
          sorted.any { remote -> pendingPhoneRecordingHasRemoteReplacement(local, remote) }
        } == true
        if (pendingRemoteReady) {
          selectedRecording.value = null
        }
        val selectedForState = selectedRecording.value
          ?.takeIf { state == RecordingState.Transcribing }
        // On refresh, existing entries come first, so for duplicate ids distinctBy keeps the copy
        // already shown.
        val pageItems = if (refresh) {
          (recordings.value + sorted).distinctBy { it.id }.sortedByDescending { it.recordingSortEpoch() }
        } else sorted
        // The selection is pinned first only in Transcribing, and its id is removed from the page
        // so it is not listed twice.
        val items = listOfNotNull(selectedForState) + pageItems.filterNot { it.id == selectedForState?.id }
        if (recordings.value != items) recordings.value = items
        counts.value = response.counts
        currentPage.value = response.page
        // For example, on page 2 with size 10, a total of 25 gives true and a total of 20 gives
        // false.
        hasMore.value = response.page * response.pageSize < response.total
        val moved = if (shouldWatchRefresh) {
          movedRecordingStateFor(previousWatched, items, response.counts, state)
        } else null
        if (shouldAutoFollowRecordingState(state, moved)) {
          moved?.let(onStateMoved)
          watchedKeys.value = emptySet()
        } else {
          watchedKeys.value = if (state.isProcessingRecordingState()) recordingStableKeys(items, state) else emptySet()
        }
        // Called only after the list is updated, and only when the pending local recording was
        // dropped for its server copy.
        if (pendingRemoteReady) onPendingRemoteReady()
      }
    }
    .onFailure {
      if (requestGate.isCurrent(token) && startedState == state && startedRange == selectedRange.value && !loadMore) {
        error.value = "录音数据加载失败，已保留当前列表"
        if (!refresh && selectedRecording.value == null) recordings.value = emptyList()
      }
    }
  // Only the current request clears loading, so a stale request finishing cannot hide a newer
  // load's indicator.
  if (refresh) refreshing.value = false
  else if (loadMore) loadingMore.set(false)
  else if (requestGate.isCurrent(token)) loading.value = false
}
