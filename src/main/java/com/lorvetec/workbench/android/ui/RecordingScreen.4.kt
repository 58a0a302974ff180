/*
 * Loads the recording statistics overview and the first page of the recording list for the
 * recording screen, and formats second counts as duration text. refreshRecordings starts
 * loadRecordingOverview and the list load as two child coroutines in one scope and returns after
 * both finish. Each load takes a token from its RecordingRequestGate and reads the current range
 * before calling the API. It writes results, errors and loading flags only while that token is
 * still current and the range has not changed, so a reply that arrives late never overwrites a
 * newer one.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingOverviewDTO
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.RecordingRange
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.session.AppSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * When silent is true, the loading flag and the error are left untouched, so a background refresh
 * neither shows a spinner nor clears an error on screen. Success and failure replies are both
 * dropped if a newer request has begun or the range has changed meanwhile.
 */
private suspend fun loadRecordingOverview(
    gate: RecordingRequestGate,
    recordingRange: MutableState<RecordingRange>,
    recordingOverviewLoading: MutableState<Boolean>,
    recordingOverviewError: MutableState<String?>,
    session: AppSession,
    recordingOverview: MutableState<HopuRecordingOverviewDTO>,
    silent: Boolean = false,
) {
    val appliedRange = currentRecordingRange(recordingRange)
    val token = gate.begin()
    if (!silent) {
        setRecordingOverviewLoading(recordingOverviewLoading, true)
        setRecordingOverviewError(recordingOverviewError, null)
    }
    runCatching {
        session.api.recordingOverview(range = appliedRange)
    }.onSuccess { stats ->
        if (gate.isCurrent(token) && currentRecordingRange(recordingRange) == appliedRange) {
            setRecordingOverview(recordingOverview, stats)
            setRecordingOverviewError(recordingOverviewError, null)
        }
    }.onFailure {
        // runCatching also catches coroutine cancellation. Rethrowing it lets the cancellation
        // reach the surrounding scope, so a cancelled load does not show an error text.
        if (it is CancellationException) throw it
        if (gate.isCurrent(token) && currentRecordingRange(recordingRange) == appliedRange) {
            setRecordingOverviewError(recordingOverviewError, "统计加载失败")
        }
    }
    // Only the newest request for the same range clears the flag. An older call that finishes late
    // therefore cannot hide the spinner of a newer call that is still running.
    if (!silent && gate.isCurrent(token) && currentRecordingRange(recordingRange) == appliedRange) {
        setRecordingOverviewLoading(recordingOverviewLoading, false)
    }
}

/**
 * Callers pass screen state holders and the two request gates. Of these, this body reads or writes
 * only the overview, list, range, count, page, loading-more and watched-key holders.
 */
private suspend fun refreshRecordings(
    gate: RecordingRequestGate,
    recordingRange: MutableState<RecordingRange>,
    recordingOverviewLoading: MutableState<Boolean>,
    recordingOverviewError: MutableState<String?>,
    session: AppSession,
    recordingOverview: MutableState<HopuRecordingOverviewDTO>,
    silentRefreshGuard: AtomicBoolean,
    selectedState: RecordingState,
    recordingListRequestGate: RecordingRequestGate,
    isLoadingMoreRecordings: MutableState<Boolean>,
    watchedProcessingKeys: MutableState<Set<String>>,
    pendingPhoneRow: MutableState<HopuRecordingDTO?>,
    loading: MutableState<Boolean>,
    recordingLoadError: MutableState<String?>,
    staff: MutableState<List<HopuStaffDTO>>,
    onSelectedStateChange: (RecordingState) -> Unit,
    onPendingPhoneSessionConsumed: () -> Unit,
    rows: MutableState<List<HopuRecordingDTO>>,
    recordingCounts: MutableState<Map<String, Int>>,
    recordingPage: MutableIntState,
    hasMoreRecordings: MutableState<Boolean>,
    silent: Boolean = false,
) {
    // Load the overview and the first list page in parallel, then wait for both.
    coroutineScope {
        val overviewJob = launch {
        loadRecordingOverview(
            gate = gate,
            recordingRange = recordingRange,
            recordingOverviewLoading = recordingOverviewLoading,
            recordingOverviewError = recordingOverviewError,
            session = session,
            recordingOverview = recordingOverview,
            silent = silent,
        )
        }
        val listJob = launch {
        // A silent refresh is skipped while another silent refresh is still running.
        if (silent && !silentRefreshGuard.compareAndSet(false, true)) {
            // The early return happens before the try, so its finally block never resets a guard
            // that the running silent refresh still holds.
            return@launch
        }
        try {
            val appliedState = selectedState
            val appliedRange = currentRecordingRange(recordingRange)
            val token = recordingListRequestGate.begin()
            // Read before the flag is set to true below: if a non-silent list load was already
            // running, this one does not pick a highlighted row; the newest load clears the flag.
            val currentStateListLoading = !silent && isLoadingMoreRecordings.value
            if (!silent) {
                isLoadingMoreRecordings.value = true
            }
            runCatching {
                // The request uses state = null, so the page is not filtered by the selected
                // state. Counts for every state come from the same result.
                session.api.listRecordings(
                    page = 1,
                    size = HOPU_RECORDING_PAGE_SIZE,
                    state = null,
                    range = appliedRange,
                )
            }.onSuccess { result ->
                val latest = if (currentStateListLoading) null else result.items
                    .firstOrNull { item ->
                        normalizeRecordingState(item.state) == RecordingState.PROCESSING &&
                            watchedProcessingKeys.value.contains(recordingProcessingKey(item)) &&
                            (appliedState != RecordingState.PROCESSING || rows.value.none { row -> row.id == item.id })
                    }
                // latest is the first processing item whose key is being watched. When the
                // PROCESSING tab is selected, it is picked only if its id is not yet in rows. It
                // is put ahead of the page items before mergeRecordingRows runs.
                if (recordingListRequestGate.isCurrent(token) && currentRecordingRange(recordingRange) == appliedRange) {
                    rows.value = mergeRecordingRows(listOfNotNull(latest) + result.items)
                    recordingCounts.value = recordingCountsFromResult(result)
                    // After a refresh the list holds page 1 only, even if more pages had been
                    // loaded before.
                    recordingPage.intValue = 1
                    hasMoreRecordings.value = result.hasMore
                    recordingLoadError.value = null
                }
            }.onFailure {
                if (recordingListRequestGate.isCurrent(token) && currentRecordingRange(recordingRange) == appliedRange) {
                    recordingLoadError.value = recordingLoadErrorText(it, "录音列表加载失败")
                }
            }
            if (recordingListRequestGate.isCurrent(token) && currentRecordingRange(recordingRange) == appliedRange) {
                isLoadingMoreRecordings.value = false
            }
        } finally {
            // Only a silent run that got past the compareAndSet reaches this point, so it releases
            // the guard it set, even when the load throws.
            if (silent) {
                silentRefreshGuard.set(false)
            }
        }
        }
        overviewJob.join()
        listJob.join()
    }
}

/**
 * Negative input is treated as zero. Only the two largest nonzero units are shown, and a zero
 * minute or second part is left out. For example, 3725 gives hours 1, minutes 2 and rest 5, so the
 * seconds are dropped. 125 gives 2 minutes and 5 seconds, and 3600 gives the hour part only.
 */
fun recordingOverviewDurationText(seconds: Int): String {
    val value = seconds.coerceAtLeast(0)
    if (value == 0) return "0秒"
    val hours = value / 3600
    val minutes = (value % 3600) / 60
    val rest = value % 60
    return when {
        hours > 0 -> "${hours}小时${if (minutes > 0) "${minutes}分" else ""}"
        minutes > 0 -> "${minutes}分${if (rest > 0) "${rest}秒" else ""}"
        else -> "${rest}秒"
    }
}
