/*
 * Rebinds a recording through the session API for the given scene and reports via onResult: null
 * after a success, or the exception message, falling back to a fixed text, on any failure.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun rebindVisitRecording(
    session: AppSession,
    recording: HopuRecordingDTO,
    selected: String,
    scene: RecordingScene,
    onResult: (String?) -> Unit,
    openedRecording: MutableState<HopuRecordingDTO?>,
    playRetry: MutableIntState,
) {
    runCatching { session.api.rebindRecording(recording.id, selected, scene) }
        .onSuccess { updated ->
            openedRecording.value = updated
            // Only ever increments, so each successful rebind gives observers of playRetry a new
            // value.
            playRetry.intValue += 1
            onResult(null)
        }
        .onFailure { e -> onResult(e.message ?: "更正绑定失败，请稍后重试") }
}
