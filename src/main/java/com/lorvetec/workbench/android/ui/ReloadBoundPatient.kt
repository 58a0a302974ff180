/*
 * Fetches the patient a recording is bound to, makes it the current patient and reports through
 * finish with an error message, or null on success. Success also clears the cached timeline
 * detail, impacts and transcript.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun reloadBoundPatient(
    session: AppSession,
    target: HopuRecordingDTO,
    finish: (String?) -> Unit,
    currentPatient: MutableState<HopuPatientDTO>,
    timelineRecordingDetail: MutableState<HopuRecordingDTO?>,
    timelineRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
    timelineRecordingTranscript: MutableState<List<HopuTranscriptSegmentDTO>>
) {
    val patient = try {
        // A null or blank id skips the call and yields null, which is then reported as an unbound
        // recording.
        target.boundPatientId?.takeIf { it.isNotBlank() }?.let { session.api.patient(it) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as an error.
        throw e
    } catch (e: Exception) {
        finish(e.message ?: e.toString())
        return
    }
    if (patient == null) {
        finish("未找到该录音绑定的真实患者，请先更正绑定")
    } else {
        currentPatient.value = patient
        timelineRecordingDetail.value = null
        timelineRecordingImpacts.value = null
        timelineRecordingTranscript.value = emptyList()
        finish(null)
    }
}
