/*
 * Moves the claim view from a recording to the real patient bound to that recording. The bound
 * patient is loaded first. If none is found, finish receives a message asking the user to correct
 * the binding, and no state changes. Otherwise finish receives null, the recording state and its
 * impacts and transcript segments are cleared, and the patient detail is set.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun applyRecordingPatient(
    session: AppSession,
    target: HopuRecordingDTO,
    finish: (String?) -> Unit,
    claimRecording: MutableState<HopuRecordingDTO?>,
    claimRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
    claimTranscriptSegments: MutableState<List<HopuTranscriptSegmentDTO>>,
    claimRecordingPatientDetail: MutableState<HopuPatientDTO?>
) {
    val targetPatient = loadBoundPatientForRecording(session = session, recording = target)
    if (targetPatient == null) {
        finish("未找到该录音绑定的真实患者，请先更正绑定")
        return
    }
    finish(null)
    claimRecording.value = null
    claimRecordingImpacts.value = null
    // Set to an empty list, not null, because this state holds a non-nullable list.
    claimTranscriptSegments.value = emptyList()
    claimRecordingPatientDetail.value = targetPatient
}
