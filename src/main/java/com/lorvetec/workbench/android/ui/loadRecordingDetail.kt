/*
 * Loads one recording into Compose state, fetches its profile impacts on a best-effort basis and
 * clears the transcript list, then reports success, or an error message for the user, through
 * done.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

private suspend fun loadRecordingDetail(
    session: AppSession,
    recordingId: String,
    done: (String?) -> Unit,
    timelineRecordingDetail: MutableState<HopuRecordingDTO?>,
    timelineRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
    timelineRecordingTranscript: MutableState<List<HopuTranscriptSegmentDTO>>
) {
    runCatching {
        val recording = session.api.recording(recordingId)
        // The detail is written before the impacts call, so it stays set even if a later step
        // fails.
        timelineRecordingDetail.value = recording
        // A failed impacts call becomes null instead of failing the whole load.
        timelineRecordingImpacts.value = runCatching { session.api.recordingProfileImpacts(recording.id) }.getOrNull()
        timelineRecordingTranscript.value = emptyList()
    }.onSuccess {
        done(null)
    }.onFailure {
        done("录音详情加载失败，请稍后重试")
    }
}
