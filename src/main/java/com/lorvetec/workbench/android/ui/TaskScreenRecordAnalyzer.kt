/*
 * Submits a full-mouth record for reanalysis and publishes the returned sync job, or an error
 * message with a fixed fallback when the failure has none.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPanoramicSyncJobDTO
import com.lorvetec.workbench.android.session.AppSession

suspend fun analyzeFullMouthFromTaskScreen(
    session: AppSession,
    recordId: String,
    panoramicSyncJob: MutableState<HopuPanoramicSyncJobDTO?>,
    visitTaskActionError: MutableState<String?>,
) {
    runCatching {
        session.api.analyzeFullMouthRecord(recordId)
    }.onSuccess { job ->
        panoramicSyncJob.value = job
        // The session starts tracking the job only after it has been published to state.
        session.trackPanoramicJob(job)
    }.onFailure { error ->
        visitTaskActionError.value = error.message ?: "重新分析提交失败"
    }
}
