/*
 * Chooses and shows the text of a task's primary action inside a row. Task kinds are tested in a
 * fixed order and the first match wins. Panoramic capture labels also depend on whether an
 * operation is already in flight and whether candidate previews exist.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

@Composable
private fun RowScope.TaskPrimaryActionLabel(
    task: HopuTaskDTO,
    session: AppSession,
    submittingPanoramicSelectionTaskId: MutableState<String?>,
    panoramicSelectionTask: MutableState<HopuTaskDTO?>,
    panoramicCandidatePreview: MutableState<HopuPanoramicCandidatePreviewDTO?>,
) {
    val label = when {
        // A null or blank server-supplied action falls back to the default check-in label; the
        // final else branch uses the same rule.
        isVisitCheckinTask(task) -> task.primaryAction?.takeIf { it.isNotBlank() } ?: "签到"
        isVisitRecordingTask(task) -> "开始录音"
        isPanoramicCaptureTask(task) -> when {
            isPanoramicOperationInFlight(session, submittingPanoramicSelectionTaskId, task) -> "同步中"
            // "选择全景片" needs reuse to be allowed, a non-null visit flow id, and non-empty
            // candidates, either from the preview held for this same task id or from the session
            // cache under that flow id; otherwise the label is "同步全景片".
            canReusePanoramicCandidateSelection(task) && task.visitFlowId?.let { visitFlowId ->
                val sameTaskPreview = panoramicCandidatePreview.value
                (panoramicSelectionTask.value?.id == task.id && sameTaskPreview?.candidates?.isNotEmpty() == true) ||
                    session.panoramicCandidatePreviewsByFlowId[visitFlowId]?.candidates?.isNotEmpty() == true
            } == true -> "选择全景片"
            else -> "同步全景片"
        }
        // Until a recording id arrives, a claim task shows a waiting label instead of the claim
        // action.
        isRecordingClaimTask(task) -> if (task.recordingId.isNullOrBlank()) "等待录音同步" else "去认领"
        else -> task.primaryAction?.takeIf { it.isNotBlank() } ?: "完成"
    }
    Text(label)
}
