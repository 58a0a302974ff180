/*
 * Fetches the profile impacts of one recording and stores them in timelineRecordingImpacts. The
 * outcome is reported through done, which gets null on success.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun patientDetailImpacts(
    session: AppSession,
    recording: HopuRecordingDTO,
    done: (String?) -> Unit,
    timelineRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
) {
    runCatching { session.api.recordingProfileImpacts(recording.id) }
        .onSuccess {
            timelineRecordingImpacts.value = it
            done(null)
        }
        .onFailure { done("画像影响暂不可用") }
}
