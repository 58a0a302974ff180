/*
 * Renders the draft-task section of a meeting dialog inside a Column. The section shows a status
 * line about visit flows, an editable card per pending draft, a distribute button, an add-draft
 * control, and read-only cards for tasks already created. All state comes from MutableState and
 * SnapshotStateList objects the caller supplies, so flags and edits written here are read back by
 * the owning dialog. The button does not distribute; it only raises showDistributeConfirm so the
 * caller can ask for confirmation first.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO

internal class MeetingDialogDraftsContent(
    private val editableDrafts: SnapshotStateList<EditableMeetingTaskDraftAndroid>,
    private val meeting: HopuMeetingTaskRecordingDTO,
    private val draftsReadyToDistribute: Boolean,
    private val canDistributeDrafts: Boolean,
    private val showDistributeConfirm: MutableState<Boolean>,
    private val isLocalPendingMeeting: Boolean,
    private val assignmentLoading: MutableState<Boolean>,
    private val assignmentFlows: MutableState<List<HopuVisitFlowDTO>>,
    private val deletingDraftId: MutableState<String?>,
    private val meetingActionMessage: MutableState<String?>,
    private val onDeleteDraft: (String, (String?) -> Unit) -> Unit,
    private val isDistributing: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The no-flows notice is in the else branch, so an empty flow list while loading shows
        // only the loading line.
        if (assignmentLoading.value) {
            Text("正在加载当天就诊流程", color = hopuWarmGray, style = hopuFontCaption)
        } else if (assignmentFlows.value.isEmpty()) {
            Text(
                "当前关联日期暂无可匹配就诊流程。任务草稿会保留，但不能跨日期匹配患者；请修改关联日期后重新匹配，或先同步当天就诊流程。",
                color = hopuIosSecondaryLabel,
                style = hopuFontCaption,
            )
        }
        // The placeholder appears only when there are neither pending drafts nor created tasks.
        if (editableDrafts.isEmpty() && meeting.createdTasks.isEmpty()) {
            Text(
                "暂无识别到的任务",
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                color = hopuIosSecondaryLabel,
                style = hopuFontFootnote,
            )
        }
        if (editableDrafts.isNotEmpty()) {
            Text("待确认任务", color = hopuInk, fontWeight = FontWeight.Bold, style = hopuFontFootnote)
        }
        // Each card gets the list and its index, so edits and deletes act on that position in
        // editableDrafts.
        editableDrafts.forEachIndexed { index, draft ->
            EditableMeetingDraftCard(
                draft,
                assignmentFlows.value,
                meetingDialogDraftIssue(editableDrafts, draft),
                meetingDialogDraftStatus(editableDrafts, draft),
                EditableDraftSetter(editableDrafts, index),
                deletingDraftId.value == draft.id,
                DraftDeleteAction(draft, editableDrafts, index, onDeleteDraft, deletingDraftId, meetingActionMessage),
            )
        }
        // The incomplete-draft hint is hidden while a delete is in flight, that is while
        // deletingDraftId is non-null.
        if (!draftsReadyToDistribute && editableDrafts.isNotEmpty() && deletingDraftId.value == null) {
            Text(
                "请补全红色标记的草稿后再确认分派",
                color = hopuDanger,
                style = hopuFontCaption,
            )
        }
        if (editableDrafts.isNotEmpty()) {
            // The caller decides enablement through canDistributeDrafts, and isDistributing
            // switches the title and shows a spinner.
            MeetingPrimaryButton(
                title = if (isDistributing.value) "正在分派" else "一键确认分派",
                loading = isDistributing.value,
                enabled = canDistributeDrafts,
                modifier = Modifier.testTag("meeting.distribute.button"),
            ) {
                showDistributeConfirm.value = true
            }
        }
        // Adding blank drafts is disabled for a local pending meeting, but the control stays
        // visible.
        Surface(
            onClick = AddBlankDraftAction(editableDrafts),
            modifier = Modifier.fillMaxWidth().testTag("meeting.addDraft.button"),
            enabled = !isLocalPendingMeeting,
            shape = RoundedCornerShape(12.dp),
            color = hopuPrimary.copy(alpha = 0.08f),
        ) {
            Text(
                "新增草稿",
                modifier = Modifier.padding(12.dp),
                color = hopuPrimary,
                style = hopuFontFootnote,
            )
        }
        if (meeting.createdTasks.isNotEmpty()) {
            Text("已生成任务", color = hopuInk, fontWeight = FontWeight.Bold, style = hopuFontFootnote)
            // Created tasks come from the meeting itself, so they stay listed even when
            // editableDrafts is empty.
            meeting.createdTasks.forEach { task ->
                MeetingCreatedTaskCard(
                    title = task.title ?: task.taskName ?: "任务",
                    subtitle = listOfNotNull(task.patientName, task.owner, task.due)
                        .filter(String::isNotBlank)
                        .joinToString(" · "),
                    plan = task.plan,
                )
            }
        }
    }
}
