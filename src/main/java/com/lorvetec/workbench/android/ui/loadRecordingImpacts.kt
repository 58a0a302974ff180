/*
 * Loads a recording's profile impacts into timeline state, then reports null to done on success or
 * a fixed message on any failure.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.session.AppSession

suspend fun loadRecordingImpacts(
    session: AppSession,
    recording: HopuRecordingDTO,
    done: (String?) -> Unit,
    timelineRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
) {
    // The failure's own message is discarded, and the previous impacts value stays as it was.
    runCatching { session.api.recordingProfileImpacts(recording.id) }
        .onSuccess { timelineRecordingImpacts.value = it; done(null) }
        .onFailure { done("画像影响暂不可用") }
}
