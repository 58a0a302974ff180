/*
 * Starts a full-mouth panoramic sync of the chosen candidate for a visit flow at the preview's
 * target date. On success it stores the returned job and marks it queued in the session. It then
 * drops the cached candidates and closes the chooser and preview state before bumping the refresh
 * counter. On a non-cancellation failure it stores an error message instead.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import com.lorvetec.workbench.android.api.HopuPanoramicCandidateDTO
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuPanoramicSyncJobDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun syncPanoramicFlowAndRefresh(
    session: AppSession,
    flow: HopuVisitFlowDTO,
    candidate: HopuPanoramicCandidateDTO,
    preview: HopuPanoramicCandidatePreviewDTO,
    panoramicFlowJob: MutableState<HopuPanoramicSyncJobDTO?>,
    panoramicFlowPreview: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    panoramicFlow: MutableState<HopuVisitFlowDTO?>,
    panoramicFlowChooserOpen: MutableState<Boolean>,
    panoramicNextBatchLoading: MutableState<Boolean>,
    refresh: MutableIntState,
    selected: MutableState<HopuVisitFlowDTO?>,
    flowActionError: MutableState<String?>,
    isConfirmingPanoramicFlow: MutableState<Boolean>
) {
    runCatching { session.api.syncVisitFlowFullMouth(flow.id, candidate, targetDate = preview.targetDate) }
        .onSuccess { syncJob ->
            panoramicFlowJob.value = syncJob
            session.markPanoramicQueued(syncJob)
            session.clearPanoramicCandidates(flow.id)
            panoramicFlowPreview.value = null
            panoramicFlow.value = null
            panoramicFlowChooserOpen.value = false
            panoramicNextBatchLoading.value = false
            refresh.intValue += 1
            // These follow-ups run after the UI state is already cleared, and their failures are
            // ignored because the sync itself succeeded.
            runCatching { session.refreshPanoramicTrack(flow.id) }
            // Only a successful fetch replaces the selected flow with the latest server copy;
            // otherwise the old selection stays.
            runCatching { session.api.visitFlow(flow.id) }
                .onSuccess { latest -> selected.value = latest }
        }
        .onFailure {
            // Cancellation is rethrown rather than reported, which also skips the flag reset
            // below.
            if (it is CancellationException) throw it
            flowActionError.value = it.message ?: "全景片同步失败，请稍后重试"
        }
    // This runs after the success path and after a non-cancellation failure.
    isConfirmingPanoramicFlow.value = false
}
