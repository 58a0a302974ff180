/*
 * Moves a recording to an existing patient id under the given scene and stores the recording the
 * server returns in timelineRecordingDetail. It then reloads the current patient, notifies
 * onChanged and finally reports done(null).
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun patientDetailRebind(
    session: AppSession,
    recording: HopuRecordingDTO,
    patientId: String,
    scene: RecordingScene,
    onChanged: () -> Unit,
    done: (String?) -> Unit,
    timelineRecordingDetail: MutableState<HopuRecordingDTO?>,
    currentPatient: MutableState<HopuPatientDTO>,
) {
    val rebound = runCatching { session.api.rebindRecording(recording.id, patientId, scene) }
    // The return exits the function through the inline onFailure. On failure neither state is
    // touched, and done gets the exception message or a fixed fallback.
    rebound.onFailure { return done(it.message ?: "更正绑定失败，请稍后重试") }
    timelineRecordingDetail.value = rebound.getOrThrow()
    // Refresh the current patient; keep the old one if the reload fails.
    val patient = runCatching { session.api.patient(currentPatient.value.id) }
    currentPatient.value = patient.getOrElse { currentPatient.value }
    // This still runs if the patient reload failed, since that failure only keeps the old patient.
    onChanged()
    done(null)
}
