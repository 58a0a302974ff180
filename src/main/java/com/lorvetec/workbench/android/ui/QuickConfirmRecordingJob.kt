/*
 * Asks the session's API to rebind one recording to a patient and scene, then reports the result
 * only through the caller's Compose state holders.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.session.AppSession

suspend fun quickConfirmRecordingJob(
    session: AppSession,
    dto: HopuRecordingDTO,
    patientId: String,
    scene: RecordingScene,
    refresh: MutableIntState,
    recordingLoadError: MutableState<String>,
) {
    // runCatching keeps any thrown failure from escaping: success bumps the refresh counter so
    // observers reload, and failure stores a fixed user-facing message.
    runCatching { session.api.rebindRecording(dto.id, patientId, scene) }
        .onSuccess { refresh.intValue += 1 }
        .onFailure { recordingLoadError.value = "录音确认绑定失败，请稍后重试" }
}
