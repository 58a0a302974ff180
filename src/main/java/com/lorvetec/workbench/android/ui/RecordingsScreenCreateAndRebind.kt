/*
 * Creates a patient from the payload, then rebinds the given recording to that new patient under
 * the scene. On success it merges the returned recording into the list, reports success through
 * done(null), clears selection, binding mode and detail, and bumps the refresh counter. On failure
 * done receives the exception message or a fixed fallback text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientWriteDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.api.RecordingState
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun recordingsScreenCreatePatientAndRebind(
    session: AppSession,
    payload: HopuPatientWriteDTO,
    recording: HopuRecordingDTO,
    scene: RecordingScene,
    done: (String?) -> Unit,
    selectedState: RecordingState,
    onSelectedStateChange: (RecordingState) -> Unit,
    rowsState: MutableState<List<HopuRecordingDTO>>,
    selectedRecordingState: MutableState<HopuRecordingDTO?>,
    bindingModeState: MutableState<Boolean>,
    detailRecordingState: MutableState<HopuRecordingDTO?>,
    refreshState: MutableIntState,
) {
    // Both calls run in order inside one runCatching, so a throw from createPatient skips the
    // rebind, and onFailure cannot tell which call failed.
    runCatching {
        val patient = session.api.createPatient(payload)
        // The rebind result is the value onSuccess receives as updated.
        session.api.rebindRecording(recording.id, patient.id, scene)
    }
        .onSuccess { updated ->
            recordingsScreenApplyReboundRecording(selectedState, onSelectedStateChange, rowsState, updated)
            done(null)
            // Unlike recordingsScreenRebindRecording, selection and detail are cleared to null
            // here rather than set to the updated recording.
            recordingsScreenSetSelected(selectedRecordingState, null)
            recordingsScreenSetBindingMode(bindingModeState, false)
            recordingsScreenSetDetail(detailRecordingState, null)
            // Reads the counter and writes it back plus one, for example 3 becomes 4.
            recordingsScreenSetRefreshCount(refreshState, recordingsScreenRefreshCount(refreshState) + 1)
        }
        .onFailure { done(it.message ?: "创建患者或认领失败，请稍后重试") }
}
