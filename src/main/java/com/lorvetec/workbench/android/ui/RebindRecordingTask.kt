/*
 * Rebinds an existing recording to the given patient id under the chosen scene. Success reports no
 * error, clears the claim state and increments refresh; failure reports the exception message or a
 * fixed fallback text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun rebindRecordingTask(
    session: AppSession,
    dto: HopuRecordingDTO,
    patientId: String,
    scene: RecordingScene,
    done: (String?) -> Unit,
    claimRecording: MutableState<HopuRecordingDTO?>,
    claimRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
    claimTranscriptSegments: MutableState<List<HopuTranscriptSegmentDTO>>,
    refresh: MutableIntState,
) {
    runCatching { session.api.rebindRecording(dto.id, patientId, scene) }
        .onSuccess {
            // done is called before the states are cleared, so the caller still sees
            // claimRecording holding the recording.
            done(null)
            claimRecording.value = null
            claimRecordingImpacts.value = null
            claimTranscriptSegments.value = emptyList()
            refresh.intValue += 1
        }
        .onFailure { error -> done(error.message ?: "录音认领失败，请稍后重试") }
}
