/*
 * Gives the recording-list reload a suspend entry point whose only work is forwarding every
 * argument to loadRecordings. All list rows, paging, counts, loading flags, error text, staff and
 * pending-phone state stay in the caller's state holders and callbacks, which are handed on
 * unchanged.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.RecordingRange
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.session.AppSession
import java.util.concurrent.atomic.AtomicBoolean

suspend fun refreshListJob(
    silent: Boolean,
    silentRefreshGuard: AtomicBoolean,
    selectedState: RecordingState,
    recordingListRequestGate: RecordingRequestGate,
    isLoadingMoreRecordings: MutableState<Boolean>,
    recordingRange: MutableState<RecordingRange>,
    watchedProcessingKeys: MutableState<Set<String>>,
    pendingPhoneRow: MutableState<HopuRecordingDTO?>,
    loading: MutableState<Boolean>,
    recordingLoadError: MutableState<String?>,
    session: AppSession,
    staff: MutableState<List<HopuStaffDTO>>,
    onSelectedStateChange: (RecordingState) -> Unit,
    onPendingPhoneSessionConsumed: () -> Unit,
    rows: MutableState<List<HopuRecordingDTO>>,
    recordingCounts: MutableState<Map<String, Int>>,
    recordingPage: MutableIntState,
    hasMoreRecordings: MutableState<Boolean>,
) {
    // Arguments go by position, and silent moves from first here to last there, so any reordering
    // of either signature must be made in both. The guard and gate passed on are the caller's own
    // instances.
    loadRecordings(silentRefreshGuard, selectedState, recordingListRequestGate, isLoadingMoreRecordings, recordingRange, watchedProcessingKeys, pendingPhoneRow, loading, recordingLoadError, session, staff, onSelectedStateChange, onPendingPhoneSessionConsumed, rows, recordingCounts, recordingPage, hasMoreRecordings, silent)
}
