/*
 * Fetches a recording's profile impacts into the given state holder and reports the outcome
 * through done.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.session.AppSession

private suspend fun loadRecordingImpacts(
    session: AppSession,
    dto: HopuRecordingDTO,
    done: (String?) -> Unit,
    impacts: MutableState<HopuRecordingProfileImpactsDTO?>,
) {
    // Every thrown exception is caught. On failure, impacts keep their previous value and done
    // receives a fixed message.
    runCatching { session.api.recordingProfileImpacts(dto.id) }
        .onSuccess { impacts.value = it; done(null) }
        .onFailure { done("画像影响暂不可用") }
}
