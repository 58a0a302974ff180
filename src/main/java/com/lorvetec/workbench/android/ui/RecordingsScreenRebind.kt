/*
 * Rebinds an existing recording to a known patient id under the given scene. On success the
 * returned recording is merged into the list and kept as both the selected and the detail
 * recording. The function then reports done(null), leaves binding mode and bumps the refresh
 * counter. On failure it reports the exception message, or a fallback chosen by the recording's
 * pending-claim check.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun recordingsScreenRebindRecording(
    session: AppSession,
    recording: HopuRecordingDTO,
    patientId: String,
    scene: RecordingScene,
    done: (String?) -> Unit,
    selectedState: RecordingState,
    onSelectedStateChange: (RecordingState) -> Unit,
    rowsState: MutableState<List<HopuRecordingDTO>>,
    selectedRecordingState: MutableState<HopuRecordingDTO?>,
    detailRecordingState: MutableState<HopuRecordingDTO?>,
    bindingModeState: MutableState<Boolean>,
    refreshState: MutableIntState,
) {
    runCatching { session.api.rebindRecording(recording.id, patientId, scene) }
        .onSuccess { updated ->
            recordingsScreenApplyReboundRecording(selectedState, onSelectedStateChange, rowsState, updated)
            // Unlike the create-and-rebind path, the updated recording stays selected and open in
            // detail.
            recordingsScreenSetSelected(selectedRecordingState, updated)
            recordingsScreenSetDetail(detailRecordingState, updated)
            done(null)
            recordingsScreenSetBindingMode(bindingModeState, false)
            // Increments by one, for example 0 becomes 1.
            recordingsScreenSetRefreshCount(refreshState, recordingsScreenRefreshCount(refreshState) + 1)
        }
        .onFailure {
            // The fallback is used only when the exception has no message. The check runs on the
            // original recording passed in, not on a server result, since none came back.
            val fallbackMessage = if (isPendingClaimRecording(recording)) "录音认领失败，请稍后重试" else "更正绑定失败，请稍后重试"
            done(it.message ?: fallbackMessage)
        }
}
