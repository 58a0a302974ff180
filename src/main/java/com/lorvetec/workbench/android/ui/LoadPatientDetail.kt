/*
 * Loads a patient by id and stores it, then fetches the first ten of its recordings, passing done
 * an error message on failure or null on success.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadPatientDetail(
    session: AppSession,
    id: String,
    done: (String?) -> Unit,
    currentPatient: MutableState<HopuPatientDTO>,
    patientRecordings: MutableState<List<HopuRecordingDTO>>,
) {
    val patientResult = runCatching { session.api.patient(id) }
    // If the patient cannot be loaded, neither state changes and no recordings are fetched.
    if (patientResult.isFailure) {
        done("患者画像刷新失败，请稍后下拉刷新")
        return
    }
    val patient = patientResult.getOrThrow()
    currentPatient.value = patient
    // On failure keep the recordings already shown
    val recordings = runCatching {
        // The trimmed dbId filters recordings when non-blank; a dbId of "  " falls back to id.
        session.api.recordingPage(
            null,
            page = 1,
            pageSize = 10,
            patientId = patient.dbId?.trim()?.takeIf { it.isNotEmpty() } ?: patient.id,
        ).items
    }.getOrElse { patientRecordings.value ?: emptyList() }
    patientRecordings.value = recordings
    done(null)
}
