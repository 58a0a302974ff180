/*
 * Creates a patient from the payload, then rebinds the recording to the new patient's id under the
 * given scene. Both calls share one runCatching, so the rebind runs only after creation returns.
 * Success reports no error and resets the claim state; failure passes the exception message, or a
 * fixed fallback text, to done.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientWriteDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun createPatientRebindTask(
    session: AppSession,
    payload: HopuPatientWriteDTO,
    recording: HopuRecordingDTO,
    scene: RecordingScene,
    done: (String?) -> Unit,
    claimRecording: MutableState<HopuRecordingDTO?>,
    claimRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
    claimTranscriptSegments: MutableState<List<HopuTranscriptSegmentDTO>>,
    refresh: MutableIntState,
) {
    runCatching {
        val created = session.api.createPatient(payload)
        session.api.rebindRecording(recording.id, created.id, scene)
    }.onSuccess {
        // done runs before the claim states are cleared, so the caller still sees the recording;
        // refresh then goes up by one, e.g. 3 to 4.
        done(null)
        claimRecording.value = null
        claimRecordingImpacts.value = null
        claimTranscriptSegments.value = emptyList()
        refresh.intValue += 1
    }.onFailure { error ->
        done(error.message ?: "创建患者或认领失败，请稍后重试")
    }
}
