/*
 * Looks up the real patient bound to a recording and, if one exists, moves the screen from binding
 * the recording to showing that patient's detail. The finish callback receives an error message
 * when no patient is found, or null on success. On success, it clears the recording selection,
 * detail, impacts and transcript state before storing the patient.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

private suspend fun confirmRecordingBinding(
    session: AppSession,
    target: HopuRecordingDTO,
    finish: (String?) -> Unit,
    selected: MutableState<HopuRecordingDTO?>,
    bindingMode: MutableState<Boolean>,
    detail: MutableState<HopuRecordingDTO?>,
    impacts: MutableState<HopuRecordingProfileImpactsDTO?>,
    transcriptSegments: MutableState<List<HopuTranscriptSegmentDTO>>,
    recordingPatientDetail: MutableState<HopuPatientDTO?>,
) {
    val patient = loadBoundPatientForRecording(session, target)
    if (patient == null) {
        // No state is changed here, so the binding view stays as it was.
        finish("未找到该录音绑定的真实患者，请先更正绑定")
    } else {
        finish(null)
        selected.value = null
        bindingMode.value = false
        detail.value = null
        impacts.value = null
        transcriptSegments.value = emptyList()
        recordingPatientDetail.value = patient
    }
}
