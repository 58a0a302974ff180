/*
 * Suspending loader that fetches one task's recording into shared state, resets the impacts and
 * transcript segments held for any previous recording, and clears the task selection.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadClaimRecording(
    session: AppSession,
    task: HopuTaskDTO,
    claimRecording: MutableState<HopuRecordingDTO?>,
    claimRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
    claimTranscriptSegments: MutableState<List<HopuTranscriptSegmentDTO>>,
    selected: MutableState<HopuTaskDTO?>
) {
    // Any exception from the call is caught, which leaves claimRecording null instead of failing
    // the caller; a null recordingId is sent as an empty string.
    claimRecording.value = runCatching {
        session.api.recording(task.recordingId.orEmpty())
    }.getOrNull()
    claimRecordingImpacts.value = null
    claimTranscriptSegments.value = emptyList()
    selected.value = null
}
