/*
 * Picks what a task's panoramic button row shows from session and dialog state, in a fixed
 * priority. The choose label appears only when the task allows reusing a selection, no panoramic
 * operation is in flight for it, and candidates exist either in the dialog preview for this same
 * task or in the session cache for its visit flow. Otherwise a spinner appears while that flow is
 * loading, and resync is the fallback. A task with a null visitFlowId can never show choose or
 * loading.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

/**
 * Label of a task's panoramic action button: choose when candidates are
 * available, a loading state while they are read, otherwise resync.
 */
@Composable
internal fun RowScope.TasksScreenPanoramicLabel(
    task: HopuTaskDTO,
    session: AppSession,
    submittingPanoramicSelectionTaskId: MutableState<String?>,
    panoramicTask: HopuTaskDTO?,
    panoramicTaskPreview: HopuPanoramicCandidatePreviewDTO?,
) {
    // This gate comes first, so when it is false the && short-circuits and neither the in-flight
    // check nor the candidate lookup runs.
    val canChoose = canReusePanoramicCandidateSelection(task)
    // The dialog preview counts only when panoramicTask has this task's id, so a preview open for
    // another task cannot enable choose. A null visitFlowId makes the let yield null, and null ==
    // true is false.
    val hasReusableDialogCandidates = canChoose && !isPanoramicOperationInFlight(
        session = session,
        submittingPanoramicSelectionTaskId = submittingPanoramicSelectionTaskId,
        task = task,
    ) && task.visitFlowId?.let { flowId ->
        (panoramicTask?.id == task.id && panoramicTaskPreview?.candidates?.isNotEmpty() == true) ||
            session.panoramicCandidatePreviewsByFlowId[flowId]?.candidates?.isNotEmpty() == true
    } == true
    // Branch order matters: a flow that is still loading but already has reusable candidates shows
    // choose, not the spinner.
    when {
        hasReusableDialogCandidates -> Text(text = "选择全景片")
        task.visitFlowId?.let { session.panoramicCandidateLoadingFlowIds.contains(it) } == true -> {
            // The 16dp spinner with a 2dp stroke sits inline in the row, followed by a 6dp spacer
            // and then the loading text.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(6.dp))
            Text(text = "读取候选中")
        }
        else -> Text(text = "重新同步")
    }
}
