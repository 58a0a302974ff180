/*
 * Creates a patient and rebinds a recording to it under the given scene. On success it pushes the
 * updated recording, a reloaded selected patient and a bumped refresh counter into Compose state,
 * then reports to done.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuPatientWriteDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.session.AppSession

suspend fun createPatientAndRebindRecording(
    session: AppSession,
    payload: HopuPatientWriteDTO,
    recording: HopuRecordingDTO,
    scene: RecordingScene,
    done: (String?) -> Unit,
    timelineRecordingDetail: MutableState<HopuRecordingDTO?>,
    selectedPatient: MutableState<HopuPatientDTO?>,
    refresh: MutableIntState,
) {
    runCatching {
        val patient = session.api.createPatient(payload)
        // The rebind result is the block's value and becomes the updated recording in onSuccess.
        session.api.rebindRecording(recording.id, patient.id, scene)
    }.onSuccess { updated ->
        timelineRecordingDetail.value = updated
        // If the reload fails, the previous patient is kept, and no selection stays null.
        selectedPatient.value = selectedPatient.value?.let { selected ->
            runCatching { session.api.patient(selected.id) }.getOrDefault(selected)
        }
        refresh.intValue += 1
        // Null means success. On failure, done gets the error message or a fixed fallback text.
        done(null)
    }.onFailure { error -> done(error.message ?: "创建患者或认领失败，请稍后重试") }
}
