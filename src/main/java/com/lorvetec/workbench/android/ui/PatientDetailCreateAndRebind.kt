/*
 * Creates a patient from the write payload, then binds the given recording to that new patient
 * under the given scene. The recording the server returns goes into timelineRecordingDetail. On
 * success it reloads the current patient, calls onChanged, then calls done(null).
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuPatientWriteDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun patientDetailCreateAndRebind(
    session: AppSession,
    payload: HopuPatientWriteDTO,
    recording: HopuRecordingDTO,
    scene: RecordingScene,
    onChanged: () -> Unit,
    done: (String?) -> Unit,
    timelineRecordingDetail: MutableState<HopuRecordingDTO?>,
    currentPatient: MutableState<HopuPatientDTO>,
) {
    // Both calls share one runCatching, so the rebind runs only after the create succeeds, and a
    // failure in either one is reported the same way.
    val rebound = runCatching {
        val created = session.api.createPatient(payload)
        session.api.rebindRecording(recording.id, created.id, scene)
    }
    // The return leaves the whole function because onFailure is inline. After a failure no state
    // changes, and done gets the error message or a fixed fallback.
    rebound.onFailure { return done(it.message ?: "创建患者或认领失败，请稍后重试") }
    // This cannot throw, because a failed result has already returned above.
    timelineRecordingDetail.value = rebound.getOrThrow()
    // Refresh the current patient; keep the old one if the reload fails.
    val patient = runCatching { session.api.patient(currentPatient.value.id) }
    currentPatient.value = patient.getOrElse { currentPatient.value }
    onChanged()
    done(null)
}
