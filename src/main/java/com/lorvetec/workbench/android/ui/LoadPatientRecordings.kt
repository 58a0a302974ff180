/*
 * Fetches the first page of up to ten recordings for a patient and stores its items in Compose
 * state. The message is cleared on success and set on failure.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.session.AppSession

private suspend fun loadPatientRecordings(
    session: AppSession,
    patient: HopuPatientDTO,
    patientRecordings: MutableState<List<HopuRecordingDTO>>,
    patientRecordingsMessage: (String?) -> Unit,
) {
    val result = runCatching {
        session.api.recordingPage(
            null,
            page = 1,
            size = 10,
            patientCode = patient.dbId?.trim()?.takeIf { it.isNotEmpty() } ?: patient.id,
            patientName = patient.name,
        ).items
    }
    if (result.isSuccess) {
        setPatientRecordings(patientRecordings, result.getOrThrow())
        patientRecordingsMessage(null)
    }
    if (result.isFailure) {
        // The previously stored recordings list is left as it was.
        patientRecordingsMessage("患者录音加载失败，请稍后重试")
    }
}
