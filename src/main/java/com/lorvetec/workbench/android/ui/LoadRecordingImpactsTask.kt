/*
 * Fetches profile impacts for a recording and stores them in claimRecordingImpacts. Success is
 * reported as done(null); failure passes a fixed message and drops the error's own text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.session.AppSession

private suspend fun loadRecordingImpactsTask(
    session: AppSession,
    recording: HopuRecordingDTO,
    done: (String?) -> Unit,
    claimRecordingImpacts: MutableState<HopuRecordingProfileImpactsDTO?>,
) {
    val result = runCatching { session.api.recordingProfileImpacts(recording.id) }
    if (result.isSuccess) {
        claimRecordingImpacts.value = result.getOrNull()
        done(null)
    }
    // The two checks are exclusive, so done runs exactly once.
    if (result.isFailure) done("画像影响暂不可用")
}
