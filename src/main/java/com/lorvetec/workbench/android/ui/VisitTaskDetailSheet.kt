/*
 * Shows one visit task's details in a modal dialog and sends every user action back through the
 * caller's callbacks, keeping no state of its own. Each text field falls back through nullable
 * alternatives to fixed placeholder text. The buttons shown depend on helper predicates over the
 * task's kind and done state, and on its panoramic stage. The recording button opens with
 * whichever recording id is present and not blank.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lorvetec.workbench.android.api.HopuTaskDTO

/**
 * A task's detail, opened by tapping its card: patient, status, the visit's stages and reason; the
 * task's recording; for a check-in its cancellation; for a panoramic task the resync (or choice) and the close or
 * refuse prompts.
 */
@Composable
internal fun VisitTaskDetailSheet(
    task: HopuTaskDTO,
    onDismiss: () -> Unit,
    onOpenRecording: (String) -> Unit,
    panoramicLabel: @Composable RowScope.() -> Unit,
    onResyncPanoramic: () -> Unit,
    onClosePanoramic: () -> Unit,
    onRefusePanoramic: () -> Unit,
    onCancelCheckin: () -> Unit,
) {
    // Compose's Dialog calls onDismissRequest on back press or an outside tap by default. So those
    // gestures, the header icon and the footer button all end in the same onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        // The test tag embeds the task id, so a test can find the dialog opened for a particular
        // task.
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
            modifier = Modifier.testTag("todo.detail.${task.id}"),
        ) {
            TaskDialogFrame(
                top = {
                    TaskDialogHeader(task.title) {
                        TaskDialogIconButton(HopuWorkbenchIcons.Close, "关闭", onClick = onDismiss)
                    }
                },
                bottom = {
                    TaskDialogActions {
                        TextButton(
                            onClick = onDismiss,
                            modifier = Modifier.weight(1f).testTag("todo.detail.close"),
                            content = closeLabel,
                        )
                    }
                },
            ) {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only null falls back to the placeholder; an empty patientName is shown as an
                    // empty value.
                    KeyValueRow("患者", task.patientName ?: "未关联患者")
                    // The status falls back from statusText to statusLabel, then to
                    // effectiveTaskStatus(task). A blank but non-null statusText still wins,
                    // unlike the owner row below.
                    KeyValueRow("状态", task.statusText ?: task.statusLabel ?: effectiveTaskStatus(task))
                    // orEmpty turns null into an empty string so ifBlank can cover both cases. An
                    // owner of "  " therefore shows "未分配", just as null does.
                    KeyValueRow("负责人", task.owner.orEmpty().ifBlank { "未分配" })
                    // The due-date row is left out entirely when dueDateOrNull() returns null.
                    task.dueDateOrNull()?.let { KeyValueRow("截止", it.toString()) }
                    if (task.visitFlowStages.isNotEmpty()) {
                        // Stage labels are chained in order, so stages labelled A, B and C read "A
                        // → B → C".
                        Text(
                            task.visitFlowStages.joinToString(" → ") { it.label },
                            color = hopuWarmGrayDeep,
                            fontSize = 12.sp,
                        )
                    }
                    (task.statusReason ?: task.reason)?.takeIf { it.isNotBlank() }?.let {
                        // The elvis picks statusReason before the blank check runs. A blank but
                        // non-null statusReason hides this line even when reason has text.
                        Text(it, color = hopuWarmGray, fontSize = 13.sp)
                    }
                    (task.recordingId ?: task.recordingDbId)?.takeIf { it.isNotBlank() }?.let { recordingId ->
                        OutlinedButton(
                            onClick = { onOpenRecording(recordingId) },
                            modifier = Modifier.fillMaxWidth().testTag("todo.detail.recording"),
                            content = viewRecordingDetailContent,
                        )
                    }
                    // Cancelling a check-in is offered only while the check-in task is not done.
                    if (isVisitCheckinTask(task) && !isDoneTask(task)) {
                        TaskDialogSecondaryButton(
                            "取消签到",
                            modifier = Modifier.fillMaxWidth().testTag("todo.detail.cancelCheckin"),
                            onClick = onCancelCheckin,
                        )
                    }
                    if (isPanoramicCaptureTask(task)) {
                        // The refused stage is tested before done state, so a refused panoramic
                        // task shows only the caption, done or not.
                        if (task.panoramicTrackStage == "refused") {
                            Surface(
                                shape = RoundedCornerShape(10.dp),
                                color = hopuPrimary.copy(alpha = 0.08f),
                                modifier = Modifier.testTag("todo.detail.panoramicRefused"),
                                content = panoramicDeclinedCaption,
                            )
                        } else if (!isDoneTask(task)) {
                            // The resync button's content comes from the caller's panoramicLabel
                            // slot.
                            OutlinedButton(
                                onClick = onResyncPanoramic,
                                modifier = Modifier.fillMaxWidth().testTag("todo.detail.panoramicSync"),
                                content = panoramicLabel,
                            )
                            // Exactly one secondary action shows: closing the follow-up when
                            // canClosePanoramicFollowup allows it, otherwise refusing the capture.
                            if (canClosePanoramicFollowup(task)) {
                                TaskDialogSecondaryButton(
                                    "结束全景处理",
                                    modifier = Modifier.fillMaxWidth().testTag("todo.detail.panoramicClose"),
                                    onClick = onClosePanoramic,
                                )
                            } else {
                                TaskDialogSecondaryButton(
                                    "放弃拍摄",
                                    modifier = Modifier.fillMaxWidth().testTag("todo.detail.panoramicRefuse"),
                                    onClick = onRefusePanoramic,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
