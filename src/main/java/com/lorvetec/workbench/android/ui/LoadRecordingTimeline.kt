/*
 * Loads a recording's detail and then its profile impacts into Compose state, and resets the
 * transcript list. done gets a message only when the detail fetch fails.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadRecordingTimeline(
    session: AppSession,
    recordingId: String,
    done: (String?) -> Unit,
    recordingDetail: MutableState<HopuRecordingDTO?>,
    recordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
    recordingTranscript: MutableState<List<HopuTranscriptSegmentDTO>>,
) {
    runCatching { session.api.recording(recordingId) }
        .onSuccess { recording ->
            recordingDetail.value = recording
            // Impacts are optional: if they fail, the old value is cleared to null, but the load
            // still succeeds. They are fetched by the id the server returned.
            runCatching { session.api.recordingProfileImpacts(recording.id) }
                .onSuccess { recordingImpacts.value = it }
                .onFailure { recordingImpacts.value = null }
            // On success the transcript is emptied rather than loaded, so segments from an earlier
            // recording do not linger.
            recordingTranscript.value = emptyList()
            done(null)
        }
        .onFailure { done("录音详情加载失败，请稍后重试") }
}
