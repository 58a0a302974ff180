package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.audio.ParallelRecordingAction
import com.lorvetec.workbench.android.audio.ParallelRecordingRowState
import com.lorvetec.workbench.android.audio.parallelRecordingActions

/**
 * One switchboard row of the task screen: recording status, elapsed time,
 * patient and owner details, and the action buttons for a parallel recording.
 */
@Composable
internal fun SwitchboardRow(
    task: HopuTaskDTO,
    state: ParallelRecordingRowState,
    audioLevel: Float,
    message: String?,
    kindTag: String?,
    requiresConsultationDecision: Boolean,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onStop: () -> Unit,
    onComplete: () -> Unit,
    onEnterConsultation: () -> Unit,
    onSkipConsultation: () -> Unit,
    canAbandon: Boolean = false,
    onAbandon: () -> Unit = {}
) {
    // Keyed on task.id, so an open confirmation does not carry over when this call site is reused
    // for another task.
    val stopConfirmState = remember(task.id) { mutableStateOf(false) }
    // Unlike stopEnabled, this counts Paused and leaves out Starting. It only decides whether the
    // stop confirmation may show.
    val isActive = state is ParallelRecordingRowState.Recording ||
        state is ParallelRecordingRowState.Paused ||
        state is ParallelRecordingRowState.Interrupted
    // 录音中 / 启动中 / 中断待恢复时卡片描边加粗，"结束"按钮突出显示；
    // 点击"结束"先弹确认框，防止误触直接断段。
    val stopEnabled = state is ParallelRecordingRowState.Recording ||
        state is ParallelRecordingRowState.Starting ||
        state is ParallelRecordingRowState.Interrupted
    // The flag is not cleared when the state leaves the active set. A pending confirmation
    // therefore stays hidden while Starting, Stopped, Completing or Idle, and shows again once the
    // state becomes Recording, Paused or Interrupted.
    if (stopConfirmState.value && isActive) {
        // The flag is cleared before onStop, so the dialog closes whatever onStop does to the
        // state.
        RecordingStopConfirmationDialog(
            onDismiss = { stopConfirmState.value = false },
            onConfirm = {
                stopConfirmState.value = false
                onStop()
            },
            messageOverride = "结束后这段录音会提交分析，不能再接着录。临时离开请点「暂停」。"
        )
    }
    // There is no else branch, so a new state subtype fails to compile here until it gets a label.
    // The same holds for the color below.
    val statusText = when (state) {
        is ParallelRecordingRowState.Recording -> "录音中"
        is ParallelRecordingRowState.Starting -> "启动中"
        is ParallelRecordingRowState.Paused -> "已暂停"
        is ParallelRecordingRowState.Interrupted -> "等待恢复"
        is ParallelRecordingRowState.Stopped -> "已结束"
        is ParallelRecordingRowState.Completing -> "完成中"
        is ParallelRecordingRowState.Idle -> "未开始"
    }
    // Starting and Interrupted share the recording color, and Stopped and Completing share the
    // success color.
    val statusColor = when (state) {
        is ParallelRecordingRowState.Recording,
        is ParallelRecordingRowState.Starting -> hopuPrimary
        is ParallelRecordingRowState.Interrupted -> hopuPrimary
        is ParallelRecordingRowState.Paused -> hopuWarmGray
        is ParallelRecordingRowState.Stopped -> hopuSuccess
        is ParallelRecordingRowState.Completing -> hopuSuccess
        is ParallelRecordingRowState.Idle -> hopuWarmGrayLight
    }
    // States without elapsed seconds show "--:--" instead of a time.
    val elapsedText = state.elapsedSecondsOrNull?.let(::formatQuickNoteSpeechElapsed) ?: "--:--"

    // The outer vertical padding sits outside the clip and acts as spacing between rows. The
    // border is 2dp at 0.55 alpha when stopEnabled and 1dp at 0.20 otherwise. The inner 12dp
    // padding comes after the border, so content is inset from it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .border(
                if (stopEnabled) 2.dp else 1.dp,
                if (stopEnabled) hopuPrimary.copy(alpha = 0.55f) else hopuPrimary.copy(alpha = 0.20f),
                RoundedCornerShape(18.dp)
            )
            .padding(12.dp)
            .testTag("todo.switchboard.row.${task.id}"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // row 1：状态胶囊（左起）+ 类型标签 + 实时计时（右）
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // RoundedCornerShape(50) is a percentage, which rounds the chip into a pill.
            Text(
                text = statusText,
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(statusColor)
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .testTag("todo.switchboard.status.${task.id}")
            )
            // isNullOrBlank lets kindTag be used as a non-null String below, and a null or blank
            // tag shows no chip.
            if (!kindTag.isNullOrBlank()) {
                Text(
                    text = kindTag,
                    style = MaterialTheme.typography.labelSmall,
                    color = hopuWarmGrayDeep,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(hopuWarmGrayLight.copy(alpha = 0.35f))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                        .testTag("todo.switchboard.kind.${task.id}")
                )
            }
            // With a weighted child present, the Row takes the full available width. This spacer
            // absorbs the leftover and pins the timer to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = elapsedText,
                color = statusColor,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(statusColor.copy(alpha = 0.12f))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
                    .testTag("todo.switchboard.elapsed.${task.id}")
            )
        }

        // row 2：患者 + 负责人（两 info blocks）
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both blocks are weighted 1f, so patient and owner each get half the width. A null or
            // blank name falls back to placeholder text.
            SwitchboardInfoBlock(
                icon = IosSymbols.Person,
                label = "患者",
                value = task.patientName?.takeIf(String::isNotBlank) ?: "未关联患者",
                modifier = Modifier.weight(1f)
            )
            SwitchboardInfoBlock(
                icon = IosSymbols.Group,
                label = "负责人",
                value = task.owner?.takeIf(String::isNotBlank) ?: "—",
                modifier = Modifier.weight(1f)
            )
        }

        // row 3：元信息行（病历号 / 激活时间 / 截止）+ 录音时的音量条
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // Null or blank parts are dropped and the rest are joined with " · ". A record number
            // plus only a deadline gives "病历号 <no> · 截止 <time>", and none of the three gives an
            // empty line.
            val metaLine = listOfNotNull(
                task.medicalRecordNo?.takeIf(String::isNotBlank)?.let { "病历号 $it" },
                switchboardClockText(task.activatedAt)?.let { "$it 激活" },
                switchboardClockText(task.deadlineAt)?.let { "截止 $it" }
            ).joinToString(" · ")
            Text(
                text = metaLine,
                style = MaterialTheme.typography.bodySmall,
                color = hopuWarmGray
            )
            // Level bars show only while Recording, not while Starting, Paused or Interrupted.
            if (state is ParallelRecordingRowState.Recording) {
                SwitchboardLevelBars(level = audioLevel)
            }
        }

        // A null or blank message adds no line.
        message?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = hopuWarmGray,
                modifier = Modifier.testTag("todo.switchboard.message.${task.id}")
            )
        }

        // 操作按钮行：按当前状态给出的动作逐个渲染。
        val actions = parallelRecordingActions(state, requiresConsultationDecision)
        // 放弃按钮只跟随「开始」按钮，且仅在 canAbandon 时显示。
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Buttons appear in the order parallelRecordingActions returns them, and each is
            // weighted 1f, so they split the row equally. START can add two buttons, and any
            // action not listed below renders nothing.
            actions.forEach { action ->
                when (action) {
                    ParallelRecordingAction.START -> {
                        TodoVisitActionButton(
                            "开始",
                            IosSymbols.Mic,
                            hopuSuccess,
                            primary = true,
                            onClick = onStart,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("todo.switchboard.start.${task.id}")
                        )
                        if (canAbandon) {
                            TodoVisitActionButton(
                                "放弃",
                                IosSymbols.Close,
                                hopuWarmGrayDeep,
                                primary = false,
                                onClick = onAbandon,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("todo.switchboard.abandon.${task.id}")
                            )
                        }
                    }
                    ParallelRecordingAction.PAUSE -> TodoVisitActionButton(
                        "暂停",
                        IosSymbols.PauseCircle,
                        hopuPrimary,
                        primary = false,
                        onClick = onPause,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("todo.switchboard.pause.${task.id}")
                    )
                    ParallelRecordingAction.RESUME -> TodoVisitActionButton(
                        "继续",
                        IosSymbols.PlayCircle,
                        hopuSuccess,
                        primary = true,
                        onClick = onResume,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("todo.switchboard.resume.${task.id}")
                    )
                    // Tapping only raises the confirmation flag, and onStop runs only from the
                    // dialog's confirm. When stopEnabled is false, for example while Paused, the
                    // button stays clickable and only loses its color and primary emphasis.
                    ParallelRecordingAction.STOP -> TodoVisitActionButton(
                        "结束",
                        IosSymbols.Stop,
                        if (stopEnabled) hopuPrimary else hopuWarmGrayDeep,
                        primary = stopEnabled,
                        onClick = { stopConfirmState.value = true },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("todo.switchboard.stop.${task.id}")
                    )
                    ParallelRecordingAction.COMPLETE -> TodoVisitActionButton(
                        "完成",
                        IosSymbols.Check,
                        hopuSuccess,
                        primary = true,
                        onClick = onComplete,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("todo.switchboard.complete.${task.id}")
                    )
                    // Shares the check icon with COMPLETE.
                    ParallelRecordingAction.ENTER_CONSULTATION -> TodoVisitActionButton(
                        "进入咨询",
                        IosSymbols.Check,
                        hopuSuccess,
                        primary = true,
                        onClick = onEnterConsultation,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("todo.switchboard.enterConsultation.${task.id}")
                    )
                    ParallelRecordingAction.SKIP_CONSULTATION -> TodoVisitActionButton(
                        "跳过咨询",
                        IosSymbols.ArrowForward,
                        hopuWarmGrayDeep,
                        primary = false,
                        onClick = onSkipConsultation,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("todo.switchboard.skipConsultation.${task.id}")
                    )
                    else -> Unit
                }
            }
        }
    }
}
