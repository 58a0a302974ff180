/*
 * Renders one row of the recordings lazy list. The row is the recording at the given index, paired
 * with a keyed side effect and a RecordingCard. Each paging, loading, error, count and session
 * holder is stored only to be passed unchanged into RecordingsScreenEffectBlock. The card
 * callbacks are built by wrapping the screen-level quick-confirm and open-detail lambdas around
 * that row's recording.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.session.AppSession

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Built with a fixed items list that is separate from rowsState, which the effect keys and block
 * read for the live row count.
 */
internal class RecordingsScreenItemContent(
    private val items: List<HopuRecordingDTO>,
    private val selectedState: RecordingState,
    private val rowsState: MutableState<List<HopuRecordingDTO>>,
    private val hasMoreState: androidx.compose.runtime.MutableState<Boolean>,
    private val isLoadingMoreState: androidx.compose.runtime.MutableState<Boolean>,
    private val recordingPageState: MutableIntState,
    private val silentRefreshGuard: AtomicBoolean,
    private val recordingListRequestGate: RecordingRequestGate,
    private val recordingRangeState: androidx.compose.runtime.MutableState<Any?>,
    private val watchedProcessingKeysState: androidx.compose.runtime.MutableState<Any?>,
    private val pendingPhoneRowState: androidx.compose.runtime.MutableState<Any?>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val recordingLoadErrorState: androidx.compose.runtime.MutableState<Any?>,
    private val session: AppSession,
    private val staffState: androidx.compose.runtime.MutableState<Any?>,
    private val onSelectedStateChange: (RecordingState) -> Unit,
    private val onPendingPhoneSessionConsumed: () -> Unit,
    private val recordingCountsState: androidx.compose.runtime.MutableState<Any?>,
    private val quickConfirmRecording: (HopuRecordingDTO) -> Unit,
    private val openRecordingDetail: (HopuRecordingDTO, RecordingScene) -> Unit,
) {
    /**
     * Called once per list item. The index must be valid for items, or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads from the list captured at construction, not from rowsState.
        val dto = items[index]
        // Restarts whenever the state filter, item position, row count or paging flag changes.
        LaunchedEffect(selectedState, index, recordingsScreenRows(rowsState).size, recordingsScreenHasMore(hasMoreState)) {
            // LaunchedEffect cancels this coroutine and starts a new one whenever any key changes,
            // so the block may be interrupted mid-run. It receives the MutableState holders
            // themselves rather than their current values.
            RecordingsScreenEffectBlock(
                selectedState,
                index,
                rowsState,
                hasMoreState,
                isLoadingMoreState,
                recordingPageState,
                silentRefreshGuard,
                recordingListRequestGate,
                recordingRangeState,
                watchedProcessingKeysState,
                pendingPhoneRowState,
                loadingState,
                recordingLoadErrorState,
                session,
                staffState,
                onSelectedStateChange,
                onPendingPhoneSessionConsumed,
                recordingCountsState,
            )
        }
        // Each callback wrapper captures the same dto. The open-detail lambda is paired with dto
        // in opposite argument orders for the two detail callbacks.
        RecordingCard(
            recording = dto,
            onQuickConfirm = RecordingCardQuickConfirm(quickConfirmRecording, dto),
            onOpenDetail = RecordingCardOpenDetail(openRecordingDetail, dto),
            onOpenDetailAlt = RecordingCardOpenDetailAlt(dto, openRecordingDetail),
        )
    }
}
