/*
 * Looks up a recording's bound patient on the server and, when one is found, makes it the
 * selection and resets the timeline's recording detail, impacts and transcript.
 * bindRecordingPatient reports through finish: an error message when the request fails or no
 * patient comes back, and null on success. loadBoundPatientForRecording runs the same lookup but
 * turns any failure into null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun bindRecordingPatient(
    session: AppSession,
    target: HopuRecordingDTO,
    finish: (message: String?) -> Unit,
    selected: MutableState<HopuPatientDTO?>,
    timelineRecordingDetail: MutableState<HopuRecordingDTO?>,
    timelineRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
    timelineRecordingTranscript: MutableState<List<HopuTranscriptSegmentDTO>>,
) {
    val patient = try {
        // A null or blank id sends no request and yields null, which falls through to the
        // not-found message below.
        target.boundPatientId?.takeIf { it.isNotBlank() }?.let { session.api.patient(it) }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported through
        // finish.
        throw e
    } catch (e: Exception) {
        finish(e.message ?: e.toString())
        return
    }
    if (patient == null) {
        finish("未找到该录音绑定的真实患者，请先更正绑定")
        return
    }
    finish(null)
    selected.value = patient
    timelineRecordingDetail.value = null
    timelineRecordingImpacts.value = null
    timelineRecordingTranscript.value = emptyList()
}

// The patient a recording is bound to, read fresh from the server; null when it has none or the read fails.
internal suspend fun loadBoundPatientForRecording(session: AppSession, recording: HopuRecordingDTO): HopuPatientDTO? =
    recording.boundPatientId?.takeIf { it.isNotBlank() }?.let { id ->
        runCatching { session.api.patient(id) }.getOrNull()
    }
