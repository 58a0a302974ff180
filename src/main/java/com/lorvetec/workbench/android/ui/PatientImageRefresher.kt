/*
 * Loads one patient's detail and the first ten recordings into Compose state, then reports the
 * outcome through done. The class is itself a suspend function of a CoroutineScope, so it can run
 * as a coroutine block.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.session.AppSession

import kotlinx.coroutines.CoroutineScope

private class PatientImageRefresher(
    private val session: AppSession,
    private val id: String,
    private val done: (String?) -> Unit,
    private val selected: MutableState<HopuPatientDTO?>,
    private val patientRecordings: MutableState<List<HopuRecordingDTO>?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val detailResult = runCatching { session.api.patient(id) }
        val detail = detailResult.getOrElse {
            // A failed detail request reports this message and leaves both states untouched.
            done("患者画像刷新失败，请稍后下拉刷新")
            return Unit
        }
        selected.value = detail
        // Uses the trimmed dbId, falling back to id when it is null or blank, e.g. " ".
        val workbenchPatientDbId = detail.dbId?.trim()?.takeIf { it.isNotEmpty() } ?: detail.id
        val recordingsResult = runCatching {
            session.api.recordingPage(
                status = null,
                page = 1,
                pageSize = 10,
                workbenchPatientDbId = workbenchPatientDbId,
                patientName = detail.name,
            ).items
        }
        // A failed recordings request keeps the earlier list (or an empty one), and done(null)
        // still runs.
        patientRecordings.value = recordingsResult.getOrElse { patientRecordings.value ?: emptyList() }
        done(null)
        return Unit
    }
}
