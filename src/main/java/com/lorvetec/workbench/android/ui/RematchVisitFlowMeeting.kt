/*
 * Rematches a meeting recording to the given appointment, stores the returned recording as the
 * selected meeting and bumps the refresh counter. It reports null or an error message to
 * onFinished.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun rematchVisitFlowMeeting(
    session: AppSession,
    sourceMeeting: HopuMeetingTaskRecordingDTO,
    appointment: String,
    selectedMeeting: MutableState<HopuMeetingTaskRecordingDTO?>,
    refreshSignal: MutableIntState,
    onFinished: (String?) -> Unit,
) {
    runCatching {
        val updated = session.api.rematchMeetingTaskRecording(sourceMeeting.id, appointment)
        // The rematch response is shown as is, with no separate reload.
        selectedMeeting.value = updated
        refreshSignal.intValue += 1
    }
        .onSuccess { onFinished(null) }
        .onFailure { error ->
            onFinished(error.message ?: "重新匹配失败，请稍后重试")
        }
}
