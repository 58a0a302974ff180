/*
 * Runs refreshRecordings with initial set to true, handing over every shared state, gate and
 * callback unchanged. It suspends until refreshRecordings returns and adds no logic of its own, so
 * any change to how this first refresh behaves belongs in refreshRecordings.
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

/**
 * Parameters match the named arguments of refreshRecordings one to one, so a state added there has
 * to be threaded through here too.
 */
internal suspend fun refreshRecordingsInitial(
    overviewRequestGate: RecordingRequestGate,
    recordingRange: MutableState<RecordingRange>,
    overviewLoading: MutableState<Boolean>,
    overviewError: MutableState<String?>,
    session: AppSession,
    recordingOverview: MutableState<HopuRecordingOverviewDTO?>,
    silentRefreshGuard: AtomicBoolean,
    selectedState: RecordingState,
    listRequestGate: RecordingRequestGate,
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
) {
    // Arguments are passed by name, so their order need not follow the parameter order; initial is
    // the only value this wrapper sets itself instead of taking it from its caller.
    refreshRecordings(
        overviewRequestGate = overviewRequestGate,
        recordingRange = recordingRange,
        overviewLoading = overviewLoading,
        overviewError = overviewError,
        session = session,
        recordingOverview = recordingOverview,
        silentRefreshGuard = silentRefreshGuard,
        selectedState = selectedState,
        listRequestGate = listRequestGate,
        isLoadingMoreRecordings = isLoadingMoreRecordings,
        watchedProcessingKeys = watchedProcessingKeys,
        pendingPhoneRow = pendingPhoneRow,
        loading = loading,
        recordingLoadError = recordingLoadError,
        staff = staff,
        onSelectedStateChange = onSelectedStateChange,
        onPendingPhoneSessionConsumed = onPendingPhoneSessionConsumed,
        rows = rows,
        recordingCounts = recordingCounts,
        recordingPage = recordingPage,
        hasMoreRecordings = hasMoreRecordings,
        initial = true,
    )
}
