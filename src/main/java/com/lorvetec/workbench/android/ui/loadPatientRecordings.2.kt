/*
 * Loads the first page of a patient's recordings (at most ten) into Compose state, then calls done
 * with null on success or an error message if anything throws.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadPatientRecordings(
    session: AppSession,
    currentPatient: HopuPatientDTO,
    done: (String?) -> Unit,
    patientRecordings: MutableState<List<HopuRecordingDTO>>
) {
    runCatching {
        // The patient ID sent is dbId after trimming; if dbId is null or blank, such as "  ", it
        // falls back to id.
        session.api
            .recordingPage(
                state = null,
                page = 1,
                pageSize = 10,
                patientId = currentPatient.dbId?.trim()?.takeIf { it.isNotEmpty() } ?: currentPatient.id
            )
            .items
    }.onSuccess { records ->
        patientRecordings.value = records
        done(null)
    }.onFailure {
        done("患者录音加载失败，请稍后重试")
    }
}
