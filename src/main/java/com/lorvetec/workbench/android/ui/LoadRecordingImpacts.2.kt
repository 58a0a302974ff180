/*
 * Fetches profile impacts for the recording and stores them in Compose state. Then calls done with
 * null on success, or a fixed message on any failure, dropping the exception details.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.session.AppSession

private suspend fun loadRecordingImpacts(
    session: AppSession,
    recording: HopuRecordingDTO,
    done: (String?) -> Unit,
    openedRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO>
) {
    runCatching { session.api.recordingProfileImpacts(recording.id) }
        .onSuccess {
            openedRecordingImpacts.value = it
            done(null)
        }
        .onFailure { done("画像影响暂不可用") }
}
