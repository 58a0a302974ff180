/*
 * Moves a recording to another patient and scene through the session API, then shows the returned
 * recording, reloads the selected patient and bumps the refresh counter.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun rebindRecordingAndRefresh(
    session: AppSession,
    recording: HopuRecordingDTO,
    patientId: String,
    scene: RecordingScene,
    done: (String?) -> Unit,
    timelineRecordingDetail: MutableState<HopuRecordingDTO?>,
    selected: MutableState<HopuPatientDTO?>,
    refresh: MutableIntState,
) {
    // Only the rebind call sits in this outer runCatching, so the state is changed only after it
    // succeeds. The reload keeps the old patient if it fails, and done gets null or the error
    // message, falling back to a fixed text.
    runCatching {
        session.api.rebindRecording(recording.id, patientId, scene)
    }.fold(
        onSuccess = { updated ->
            timelineRecordingDetail.value = updated
            // Reload the selected patient, keeping the current one if that fails
            selected.value?.let { patient ->
                selected.value = runCatching { session.api.patient(patient.id) }.getOrElse { patient }
            }
            refresh.intValue += 1
            done(null)
        },
        onFailure = { error -> done(error.message ?: "更正绑定失败，请稍后重试") },
    )
}
