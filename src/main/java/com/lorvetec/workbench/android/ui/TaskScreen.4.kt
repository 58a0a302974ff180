/*
 * Helpers for the task screen that turn a tapped task into UI state, plus a dialog for picking a
 * doctor. The two action dispatchers check the task's kind in a fixed order and write the task, an
 * action and a fresh note into MutableState holders that the caller owns. Panoramic candidate
 * loading goes through AppSession, which allows only one candidate operation at a time: it is
 * started with tryBeginCandidateOperation and always released with finishCandidateOperation. The
 * transfer dialog filters the staff list locally and reports the chosen account to the caller.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession
import com.lorvetec.workbench.android.session.HopuPanoramicCandidateBeginOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Returns false only when another panoramic candidate operation blocks this task.
private fun loadPanoramicCandidatesForTask(
    session: AppSession,
    scope: CoroutineScope,
    panoramicError: MutableState<String>,
    panoramicTask: MutableState<HopuTaskDTO?>,
    panoramicPreview: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    panoramicChooserOpen: MutableState<Boolean>,
    panoramicBusy: MutableState<PanoramicBusyNotice?>,
    panoramicLoading: MutableState<Boolean>,
    refresh: MutableIntState,
    task: HopuTaskDTO,
    loading: Boolean = false,
): Boolean {
    // A null or blank visitFlowId gives null here. For example, " " becomes null, so the error is
    // set and the function returns true, because no other operation blocked the task.
    val flowId = task.visitFlowId.orEmpty().takeIf { it.isNotBlank() }
    if (flowId == null) {
        panoramicError.value = "未找到就诊流程，无法同步全景片"
        return true
    }

    // Prefers the preview already held on screen when it belongs to this same task id. Otherwise
    // it falls back to the session's cache, keyed by flow id, so a preview fetched earlier for
    // this visit flow can be shown again without a new request.
    val preview = if (panoramicTask.value?.id == task.id) {
        panoramicPreview.value
    } else {
        session.panoramicCandidatePreviewsByFlowId[flowId]
    }
    // The chooser is reopened from the cached preview only if the preview has at least one
    // candidate and canReusePanoramicCandidateSelection allows it. In that case no session
    // operation is started, and the busy check below is skipped.
    if (preview != null && canReusePanoramicCandidateSelection(task) && preview.candidates.isNotEmpty()) {
        panoramicTask.value = task
        panoramicPreview.value = preview
        panoramicChooserOpen.value = true
        return true
    }

    // Checks for an operation that is already running before trying to start one. The caller then
    // gets the busy notice for that operation, not a new request.
    session.activePanoramicCandidateOperation?.let { active ->
        showPanoramicBusy(panoramicBusy, active, task)
        return false
    }

    // tryBeginCandidateOperation can still answer Busy after the check above, so both paths show
    // the same notice and return false.
    when (
        val outcome = session.tryBeginCandidateOperation(
            task.id,
            flowId,
            task.patientName,
        )
    ) {
        is HopuPanoramicCandidateBeginOutcome.Busy -> {
            showPanoramicBusy(panoramicBusy, outcome.operation, task)
            return false
        }
        is HopuPanoramicCandidateBeginOutcome.Started -> {
            // The token from this operation is what releases the session lock in the finally
            // block. That release runs on success and on failure alike, so a failed fetch cannot
            // leave later tasks blocked.
            val operation = outcome.operation
            // Sets the loading flag from the caller's argument, which defaults to false, so
            // callers that do not ask for a spinner leave it off.
            panoramicLoading.value = loading
            scope.launch {
                try {
                    // runCatching turns any exception from the request into a Result, so the error
                    // branch below handles it and the coroutine does not fail.
                    val result = runCatching { session.startPanoramicCandidates(flowId) }
                    if (result.isSuccess) {
                        // After a successful start, the on-screen selection and preview are
                        // cleared and the chooser is closed. Incrementing refresh signals any code
                        // that reads the counter to reload.
                        panoramicTask.value = null
                        panoramicPreview.value = null
                        panoramicChooserOpen.value = false
                        refresh.intValue += 1
                    }
                    result.exceptionOrNull()?.let {
                        // Shows the exception's own message if it has non-blank text. A null or
                        // blank message falls back to the fixed retry text.
                        panoramicError.value = it.message?.takeIf { message -> message.isNotBlank() } ?: "全景片候选拉取失败，请稍后重试"
                    }
                } finally {
                    session.finishCandidateOperation(operation.token)
                }
            }
            return true
        }
    }
}

/**
 * Picks the main action for a task. The branches are tested from top to bottom, so a task that
 * matches several predicates gets the first match. For example, a task that is both a check-in and
 * a panoramic capture is treated as a check-in.
 */
private fun beginPrimaryTaskAction(
    visitActionTask: MutableState<HopuTaskDTO?>,
    visitAction: MutableState<VisitTaskAction?>,
    visitActionNote: MutableState<String>,
    session: AppSession,
    scope: CoroutineScope,
    panoramicError: MutableState<String>,
    panoramicTask: MutableState<HopuTaskDTO?>,
    panoramicPreview: MutableState<HopuPanoramicCandidatePreviewDTO?>,
    panoramicChooserOpen: MutableState<Boolean>,
    panoramicBusy: MutableState<PanoramicBusyNotice?>,
    panoramicFollowupTask: MutableState<HopuTaskDTO?>,
    panoramicFollowupNote: MutableState<String>,
    panoramicTaskDetail: MutableState<HopuTaskDTO?>,
    panoramicLoading: MutableState<Boolean>,
    refresh: MutableIntState,
    visitRecordingTask: MutableState<HopuTaskDTO?>,
    aiTask: MutableState<HopuTaskDTO?>,
    completionFeedbackMode: MutableState<TaskCompletionFeedbackMode>,
    completionFeedbackText: MutableState<String>,
    completionTask: MutableState<HopuTaskDTO?>,
    task: HopuTaskDTO,
) {
    when {
        // Check-in and checkout both use the same three visit-action holders. Each one clears the
        // note, so text from an earlier task is not carried over.
        isVisitCheckinTask(task) -> {
            visitActionTask.value = task
            visitAction.value = VisitTaskAction.Checkin
            visitActionNote.value = ""
        }

        isPanoramicCaptureTask(task) -> {
            // The visit-action holders are passed as the follow-up target, and the separate
            // panoramic follow-up holders are passed as the requested ones. Which holders are
            // written depends on beginPanoramicSync.
            beginPanoramicSync(
                session = session,
                scope = scope,
                panoramicError = panoramicError,
                panoramicTask = panoramicTask,
                panoramicPreview = panoramicPreview,
                panoramicChooserOpen = panoramicChooserOpen,
                panoramicBusy = panoramicBusy,
                panoramicFollowupTask = visitActionTask,
                panoramicFollowupAction = visitAction,
                panoramicFollowupNote = visitActionNote,
                panoramicFollowupRequestedTask = panoramicFollowupTask,
                panoramicFollowupRequestedNote = panoramicFollowupNote,
                panoramicDetailTask = panoramicTaskDetail,
                panoramicLoading = panoramicLoading,
                refresh = refresh,
                task = task,
            )
        }

        isCheckoutDepartureTask(task) -> {
            visitActionTask.value = task
            visitAction.value = VisitTaskAction.CheckoutDeparture
            visitActionNote.value = ""
        }

        isVisitRecordingTask(task) -> visitRecordingTask.value = task
        isAiTask(task) -> aiTask.value = task
        else -> {
            // Any task not matched above falls back to the completion form. The feedback mode and
            // text are reset so leftover input from an earlier completion is cleared.
            completionFeedbackMode.value = TaskCompletionFeedbackMode.Text
            completionFeedbackText.value = ""
            completionTask.value = task
        }
    }
}

/**
 * Picks the secondary action for a task, again on a first-match basis. A parallel consultation is
 * routed to the abandon flow only if its actions list contains "abandon". Without that entry it
 * falls through to the later checks.
 */
private fun beginSecondaryTaskAction(
    parallelAbandonTask: MutableState<HopuTaskDTO?>,
    parallelAbandonNote: MutableState<String>,
    visitActionTask: MutableState<HopuTaskDTO?>,
    visitAction: MutableState<VisitTaskAction?>,
    visitActionNote: MutableState<String>,
    aiSecondaryTask: MutableState<HopuTaskDTO?>,
    secondaryTask: MutableState<HopuTaskDTO?>,
    task: HopuTaskDTO,
) {
    when {
        task.isParallelConsultation() && task.actions.contains("abandon") -> {
            parallelAbandonTask.value = task
            parallelAbandonNote.value = ""
        }

        isVisitCheckinTask(task) -> {
            visitActionTask.value = task
            visitAction.value = VisitTaskAction.CancelCheckin
            visitActionNote.value = ""
        }

        // The note depends on which action is chosen. Closing the follow-up leaves the note empty.
        // Refusing the capture prefills a note saying the patient gave up the capture, which the
        // user can then edit.
        isPanoramicCaptureTask(task) -> {
            visitActionTask.value = task
            visitAction.value = if (canClosePanoramicFollowup(task)) {
                VisitTaskAction.ClosePanoramic
            } else {
                VisitTaskAction.RefusePanoramic
            }
            visitActionNote.value = if (canClosePanoramicFollowup(task)) "" else "患者放弃拍摄"
        }

        isAiTask(task) -> aiSecondaryTask.value = task
        else -> secondaryTask.value = task
    }
}

/**
 * Modal list for choosing which doctor takes over a parallel consultation. onSelect receives the
 * staff account, not the display name. While working is true, every control that could dismiss the
 * dialog or change the choice is disabled.
 */
@Composable
private fun ParallelConsultationTransferDialog(
    staff: List<HopuStaffDTO>,
    working: Boolean,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Ignores back presses and taps outside the dialog while a request is running, so the dialog
    // cannot be closed partway through.
    Dialog(onDismissRequest = { if (!working) onDismiss() }) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = Color.White,
        ) {
            // The search text is remembered inside the dialog's content, so it starts empty each
            // time the dialog enters composition.
            var query by remember { mutableStateOf("") }
            // The filtered list is recomputed only when staff or query changes. Both sides are
            // lowercased and the query is trimmed. For example, " Li " becomes "li" and matches a
            // name "Li Wei" or an account "li01". A query that is blank after trimming shows the
            // full list.
            val filteredStaff = remember(staff, query) {
                val normalizedQuery = query.trim().lowercase()
                if (normalizedQuery.isBlank()) {
                    staff
                } else {
                    staff.filter { member ->
                        member.name.lowercase().contains(normalizedQuery) ||
                            member.account.lowercase().contains(normalizedQuery)
                    }
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth().padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            "选择接任医生",
                            color = WorkbenchUi.Ink,
                            fontSize = 17.sp,
                            lineHeight = 24.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "转交后任务将归该医生处理。",
                            color = WorkbenchUi.Muted,
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                        )
                    }
                    // The weighted spacer pushes the close button to the far edge of the header
                    // row.
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = onDismiss, enabled = !working) {
                        Icon(Icons.Outlined.Close, contentDescription = "关闭", tint = WorkbenchUi.Muted)
                    }
                }

                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFFFCFDFD),
                    contentColor = WorkbenchUi.Ink,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                ) {
                    // The text field has no built-in decoration, so decorationBox below draws the
                    // search icon, the placeholder and the clear button around the editable text.
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        enabled = !working,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(
                            color = WorkbenchUi.Ink,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                        decorationBox = { innerTextField ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(40.dp)
                                    .padding(horizontal = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    Icons.Outlined.Search,
                                    contentDescription = null,
                                    tint = WorkbenchUi.Muted,
                                    modifier = Modifier.size(18.dp).padding(end = 6.dp),
                                )
                                Box(modifier = Modifier.weight(1f)) {
                                    // The placeholder is drawn in the same Box underneath the
                                    // editable text, and only while the query is blank. That
                                    // includes a query of only spaces, which the filter also
                                    // treats as empty.
                                    if (query.isBlank()) {
                                        Text("搜索姓名或工号", color = WorkbenchUi.Muted, fontSize = 13.sp, lineHeight = 18.sp)
                                    }
                                    innerTextField()
                                }
                                if (query.isNotBlank()) {
                                    IconButton(onClick = { query = "" }, enabled = !working) {
                                        Icon(Icons.Outlined.Close, contentDescription = "清除搜索", tint = WorkbenchUi.Muted, modifier = Modifier.size(16.dp))
                                    }
                                }
                            }
                        },
                    )
                }

                // Uses two different messages for an empty list: one when there is no staff at
                // all, and one when staff exist but none match the query.
                if (staff.isEmpty()) {
                    EmptyState("暂无可转交医生")
                } else if (filteredStaff.isEmpty()) {
                    EmptyState("无匹配的姓名")
                } else {
                    // The list has a fixed height so that a long staff list scrolls inside the
                    // dialog and does not push the cancel button off screen.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().height(350.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(vertical = 2.dp),
                    ) {
                        // Items are keyed by account. Compose rejects duplicate keys in a lazy
                        // list, so each account must appear only once in staff.
                        items(filteredStaff, key = { member -> member.account }) { member ->
                            Surface(
                                modifier = Modifier.fillMaxWidth().clickable(enabled = !working) { onSelect(member.account) },
                                shape = RoundedCornerShape(16.dp),
                                color = Color(0xFFFCFDFD),
                                contentColor = WorkbenchUi.Ink,
                                tonalElevation = 0.dp,
                                shadowElevation = 0.dp,
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Avatar(member.name)
                                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                        Text(member.name, color = WorkbenchUi.Ink, fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Bold)
                                        Text(
                                            member.account,
                                            color = WorkbenchUi.Muted,
                                            fontSize = 11.sp,
                                            lineHeight = 14.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // The cancel button sits outside the scrolling list. It dismisses through the same
                // onDismiss as the close icon, and it is disabled while working.
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable(enabled = !working, onClick = onDismiss),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFFCFDFD),
                    contentColor = WorkbenchUi.Ink,
                    border = BorderStroke(1.dp, WorkbenchUi.Line),
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                ) {
                    // While working, the label changes to a processing notice, which tells the
                    // user why the button does not respond.
                    Text(
                        if (working) "处理中" else "取消",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
                        color = WorkbenchUi.Ink,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
