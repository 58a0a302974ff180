package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import com.lorvetec.workbench.android.api.HopuPanoramicSyncJobDTO
import com.lorvetec.workbench.android.session.AppSession

/**
 * Resubmits a full-mouth record for analysis and tracks the resulting sync job;
 * on failure the error message is shown as the visit task action error.
 */
internal suspend fun tasksScreenRetryAnalysis(
    session: AppSession,
    recordId: String,
    panoramicSyncJob: MutableState<HopuPanoramicSyncJobDTO?>,
    visitTaskActionError: MutableState<String?>,
) {
    // On failure only the error is set and panoramicSyncJob keeps its earlier value. A null
    // exception message falls back to the fixed text.
    runCatching { session.api.analyzeFullMouthRecord(recordId) }
        .onSuccess {
            // The returned job is stored for display and also handed to the session for tracking.
            panoramicSyncJob.setPanoramicSyncJob(it)
            session.trackPanoramicJob(it)
        }
        .onFailure {
            if (it is CancellationException) throw it
            visitTaskActionError.setVisitTaskActionError(it.message ?: "重新分析提交失败")
        }
}
