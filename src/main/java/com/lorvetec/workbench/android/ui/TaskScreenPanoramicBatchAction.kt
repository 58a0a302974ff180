/*
 * Requests panoramic candidates for a flow before a given date and updates shared Compose state
 * from the result. Success clears the selected task, its preview and the chooser, and bumps the
 * refresh counter. Failure shows the error message, or a fixed fallback when there is none.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession
import com.lorvetec.workbench.android.session.HopuPanoramicCandidateOperation

/**
 * Holds references to the caller's state objects, so writes here update the caller's UI directly.
 */
internal class TaskScreenPanoramicBatchAction(
    private val session: AppSession,
    private val operation: HopuPanoramicCandidateOperation,
    private val flowId: String,
    private val beforeDate: String,
    private val panoramicTask: MutableState<HopuTaskDTO?>,
    private val panoramicTaskPreview: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    private val panoramicTaskChooserOpen: MutableState<Boolean>,
    private val refresh: MutableIntState,
    private val visitTaskActionError: MutableState<String?>,
    private val panoramicNextBatchLoading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            runCatching {
                session.startPanoramicCandidates(flowId, beforeDate)
            }.onSuccess {
                panoramicTask.value = null
                panoramicTaskPreview.value = null
                panoramicTaskChooserOpen.value = false
                // Incrementing always produces a new value, for example 3 becomes 4, so anything
                // reading refresh reruns even when the data looks the same.
                refresh.intValue = refresh.intValue + 1
            }.onFailure { error ->
                visitTaskActionError.value = error.message ?: "更早影像拉取失败"
            }
        } finally {
            // Always clear the loading flag and release the candidate operation.
            panoramicNextBatchLoading.value = false
            session.finishCandidateOperation(operation.token)
        }
    }
}
