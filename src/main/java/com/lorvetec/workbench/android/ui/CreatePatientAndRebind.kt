/*
 * Creates a patient from the payload, then rebinds the recording to the new patient's id for the
 * given scene. The updated recording goes into Compose state and the retry counter is bumped.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientWriteDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.session.AppSession

private suspend fun createPatientAndRebind(
    session: AppSession,
    payload: HopuPatientWriteDTO,
    recording: HopuRecordingDTO,
    scene: RecordingScene,
    done: (String?) -> Unit,
    openedRecording: MutableState<HopuRecordingDTO>,
    retry: MutableIntState
) {
    runCatching {
        val patient = session.api.createPatient(payload)
        // The rebind result is the block's value. If either call fails, the flow skips straight to
        // onFailure.
        session.api.rebindRecording(recording.id, patient.id, scene)
    }.onSuccess {
        openedRecording.value = it
        retry.intValue += 1
        done(null)
    }.onFailure {
        // Reports the exception message, or a fixed fallback when it has none; done(null) signals
        // success.
        done(it.message ?: "创建患者或认领失败，请稍后重试")
    }
}
