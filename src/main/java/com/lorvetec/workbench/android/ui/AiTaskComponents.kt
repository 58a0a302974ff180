/*
 * Provides the Compose UI and helper extensions for tasks an AI recommended or dispatched. The
 * extensions decide whether a HopuTaskDTO is AI-made and derive its badge label, evidence text and
 * completion capsule. AiTaskExtension renders those values inside a task row, and its capsule tap
 * calls onOpenCompletion, which a caller can use to show TaskCompletionDetailSheet. The ignore and
 * completion sheets keep their form state keyed by task.id and only pass the chosen values to
 * onSubmit; the caller supplies the submitting flag, which locks dismissal and the buttons.
 * TaskCompletionDetailSheet fetches its own data through session.api.taskCompletion and draws one
 * CompletionPointCard per point result.
 */
package com.lorvetec.workbench.android.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuTaskCompletionDetailDTO
import com.lorvetec.workbench.android.api.HopuTaskCompletionPointDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession
import java.time.LocalDate

/** How an AI task was followed up; code is what the server stores. */
enum class AiTaskCompletionChannel(val code: String, val label: String) {
    /**
     * The codes must stay in step with aiChannelLabel, which maps the same four strings on its
     * own, and with channelSuggestion values, which AiTaskCompletionSheet matches against code to
     * preselect a channel; entry order sets the button order in that sheet.
     */
    Phone("phone", "电话"),
    Wecom("wecom", "企业微信"),
    Wechat("wechat", "微信"),
    InPerson("in_person", "当面沟通"),
}

/** Why an AI task is ignored; BadTiming defers it to a date, Other needs a note. */
enum class AiTaskIgnoreReason(val code: String, val label: String, val requiresNote: Boolean = false) {
    /**
     * Entry order is the order the ignore sheet lists the reasons. Only Other sets requiresNote,
     * so only Other shows the note field and requires non-blank text before confirming.
     */
    NotNeeded("not_needed", "客户无需跟进"),
    /**
     * The ignore sheet compares against this entry by identity to show the date button and to send
     * the defer date, so renaming or splitting it affects both.
     */
    BadTiming("bad_timing", "时机不合适，稍后再提醒"),
    AlreadyDone("already_done", "已通过其他方式处理"),
    Other("other", "其他原因", requiresNote = true),
}

/**
 * Any one of the three markers is enough, so a task created from ai_recommend counts whatever its
 * originGroup is.
 */
internal fun HopuTaskDTO.isAiTask(): Boolean =
    createdSource == "ai_recommend" || originGroup == "ai" || originGroup == "ai_dispatch"

/**
 * Chain is checked first, so a chain-triggered task gets the chain label even when isAiTask() is
 * false. AiTaskSourceBadge keys its styling on this exact chain string, so the two must change
 * together. When neither check holds, the function returns null.
 */
internal fun HopuTaskDTO.aiSourceLabel(): String? =
    when {
        triggerMode == "chain" -> "AI 接续"
        isAiTask() -> "AI 派发"
        else -> null
    }

/**
 * Returns the trimmed evidence summary when it has text. A null, empty or whitespace-only summary
 * falls through to reason, which is returned untrimmed, and a missing reason yields an empty
 * string; for example, summary "  " with reason "逾期未回访" yields the reason.
 */
internal fun HopuTaskDTO.displayedAiEvidence(): String {
    aiEvidence?.summary?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    return reason ?: ""
}

/**
 * Status is checked before score, so an evaluating or unjudgeable task never shows a percentage
 * even if it carries a score. toInt truncates, so a score of 79.9 shows as 79%. A null result
 * means AiTaskExtension draws no capsule.
 */
internal fun HopuTaskDTO.completionCapsuleText(): String? =
    when {
        completion?.status == "evaluating" -> "评估中"
        completion?.status == "unjudgeable" -> "完成度 —"
        completion?.score != null -> "完成度 ${completion.score.toInt()}%"
        else -> null
    }

/**
 * Both bounds are inclusive: 80 maps to success, 79.9 and 50 map to the warning tone, and 49.9
 * maps to danger, while a null score gets the neutral gray. The capsule and the detail sheet share
 * this mapping, so the thresholds apply everywhere at once.
 */
internal fun completionTierColor(score: Double?): Color =
    when {
        score == null -> hopuWarmGrayDeep
        score >= 80 -> hopuSuccess
        score >= 50 -> hopuWarningDeep
        else -> hopuDanger
    }

/**
 * Renders the small pill beside a task title. Its styling and test tag depend only on whether the
 * label equals the chain string from aiSourceLabel.
 */
@Composable
fun AiTaskSourceBadge(label: String) {
    // Any label other than the exact chain text, including the dispatch label, takes the primary
    // tint and the dispatch test tag.
    val isChain = label == "AI 接续"
    val tint = if (isChain) hopuAccent else hopuPrimaryDeep
    // The tint is used at 10% alpha for the fill and at full strength for the text, so one colour
    // choice drives both.
    Surface(
        modifier = Modifier
            .padding(start = 6.dp, top = 3.dp)
            .testTag(if (isChain) "aiTask.badge.chain" else "aiTask.badge.dispatch"),
        shape = CircleShape,
        color = tint.copy(alpha = 0.10f),
        contentColor = tint,
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            fontSize = 10.sp,
            lineHeight = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Shows the AI evidence row, the suggested-channel row with an optional completion capsule, and,
 * only when expanded, up to three numbered talk points. The capsule is the only route to
 * onOpenCompletion.
 */
@Composable
fun AiTaskExtension(
    task: HopuTaskDTO,
    onOpenCompletion: () -> Unit,
) {
    // Keyed by task.id, so a composable reused for a different task, such as in a lazy list,
    // starts collapsed instead of keeping the previous task's state.
    var expanded by remember(task.id) { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().testTag("aiTask.extension"),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The whole row toggles expansion. clip comes before clickable so the ripple follows the
        // rounded corners.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable { expanded = !expanded }
                .padding(vertical = 2.dp)
                .testTag("aiTask.evidence.toggle"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HopuIcon(IosSymbols.AutoAwesome, null, Modifier.size(14.dp), hopuPrimary)
            // The evidence text is held to two lines with an ellipsis while collapsed and
            // unlimited when expanded, so the same toggle reveals the full text and the talk
            // points.
            Text(
                "触发原因：${task.displayedAiEvidence()}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = hopuWarmGrayDeep,
                maxLines = if (expanded) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis,
            )
            HopuIcon(
                if (expanded) IosSymbols.KeyboardArrowUp else IosSymbols.KeyboardArrowDown,
                contentDescription = if (expanded) "收起" else "展开",
                modifier = Modifier.size(16.dp),
                tint = hopuWarmGray,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("建议渠道", color = hopuWarmGray, style = MaterialTheme.typography.labelSmall)
            Surface(
                shape = CircleShape,
                color = hopuWarmGray.copy(alpha = 0.10f),
            ) {
                // A null or unrecognised suggestion shows the fallback label instead of the raw
                // code.
                Text(
                    aiChannelLabel(task.channelSuggestion),
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = hopuWarmGrayDeep,
                )
            }
            // The weighted spacer pushes the capsule to the trailing edge whatever the width of
            // the channel label.
            Spacer(Modifier.weight(1f))
            // The capsule appears only when completionCapsuleText returns text. Its colour comes
            // from the raw score regardless of status, so an evaluating task that still carries a
            // score is tinted by that score.
            task.completionCapsuleText()?.let { text ->
                val color = completionTierColor(task.completion?.score)
                Surface(
                    onClick = onOpenCompletion,
                    modifier = Modifier.testTag("aiTask.completion.capsule"),
                    shape = CircleShape,
                    color = color.copy(alpha = 0.10f),
                    contentColor = color,
                ) {
                    Text(
                        text,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        // Talk points appear only when the row is expanded and the list is non-empty; take(3) caps
        // the list at three, and the numbering starts at 1.
        if (expanded && task.talkPoints.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(hopuPrimary.copy(alpha = 0.06f))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("沟通要点", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = hopuPrimary)
                task.talkPoints.take(3).forEachIndexed { index, point ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        Text("${index + 1}.", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = hopuPrimary)
                        Text(point, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = hopuInk)
                    }
                }
            }
        }
    }
}

/**
 * Maps the same codes as AiTaskCompletionChannel, but kept separately. Null or any other value
 * gives the unspecified label.
 */
private fun aiChannelLabel(value: String?): String =
    when (value) {
        "phone" -> "电话"
        "wecom" -> "企业微信"
        "wechat" -> "微信"
        "in_person" -> "当面沟通"
        else -> "未指定"
    }

/**
 * Collects an ignore reason, an optional note and an optional defer date, then calls onSubmit with
 * the reason, the trimmed note only when the reason requires one, and an ISO date only for
 * BadTiming. It does no network work itself, and its state resets when task.id changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiTaskIgnoreSheet(
    task: HopuTaskDTO,
    submitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (AiTaskIgnoreReason, String?, String?) -> Unit,
) {
    var selected by remember(task.id) { mutableStateOf<AiTaskIgnoreReason?>(null) }
    var note by remember(task.id) { mutableStateOf("") }
    // The default is tomorrow, computed when the state is first remembered for this task. It stays
    // fixed while the sheet is open and is sent only if BadTiming is selected.
    var deferDate by remember(task.id) { mutableStateOf(LocalDate.now().plusDays(1)) }
    val context = LocalContext.current
    // For example, Other with note "  " cannot submit, NotNeeded with an empty note can, and
    // nothing can submit while submitting is true.
    val canSubmit = selected != null && (selected?.requiresNote != true || note.isNotBlank()) && !submitting
    // Swipe and scrim dismissals are ignored while a submit is in flight, so the sheet cannot
    // vanish before the caller reports the outcome.
    val requestDismiss = { if (!submitting) onDismiss() }

    ModalBottomSheet(
        onDismissRequest = requestDismiss,
        modifier = Modifier.testTag("aiTask.ignore.bottomSheet"),
        containerColor = hopuBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 680.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("忽略这条任务", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = hopuInk)
            Text("忽略后 AI 会根据理由调整后续派发", style = MaterialTheme.typography.bodySmall, color = hopuWarmGrayDeep)
            // Tapping the selected reason again clears the selection, which also disables the
            // confirm button.
            AiTaskIgnoreReason.entries.forEach { reason ->
                Surface(
                    onClick = { selected = if (selected == reason) null else reason },
                    modifier = Modifier.fillMaxWidth().height(44.dp).testTag("aiTask.ignore.reason.${reason.code}"),
                    shape = RoundedCornerShape(10.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, if (selected == reason) hopuPrimary.copy(alpha = 0.40f) else hopuHairline),
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(reason.label, color = hopuInk, fontWeight = FontWeight.SemiBold)
                        if (selected == reason) {
                            HopuIcon(IosSymbols.Check, contentDescription = null, modifier = Modifier.size(14.dp), tint = hopuPrimary)
                        }
                    }
                }
            }
            // The note text is kept when switching to another reason, but onSubmit only receives
            // it while the selected reason requires a note.
            if (selected?.requiresNote == true) {
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth().height(110.dp).testTag("aiTask.ignore.note"),
                    placeholder = { Text("请填写忽略理由") },
                    maxLines = 4,
                )
            }
            // The date button exists only for BadTiming, yet deferDate keeps any picked value if
            // the user switches away and back.
            if (selected == AiTaskIgnoreReason.BadTiming) {
                // DatePickerDialog uses zero-based months, hence monthValue - 1 going in and month
                // + 1 coming back; picking March delivers month 2, which is stored as LocalDate
                // month 3.
                OutlinedButton(
                    onClick = {
                        val start = deferDate
                        DatePickerDialog(
                            context,
                            { _, year, month, day -> deferDate = LocalDate.of(year, month + 1, day) },
                            start.year,
                            start.monthValue - 1,
                            start.dayOfMonth,
                        ).show()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("aiTask.ignore.deferDate"),
                ) {
                    // Only the month and day are shown, so a date in a later year looks the same
                    // as one in the current year.
                    Text("延后到 ${deferDate.monthValue}月${deferDate.dayOfMonth}日")
                }
            }
            // selected?.let only guards the null case, which the disabled state already covers.
            // LocalDate.toString gives the ISO yyyy-MM-dd form.
            Button(
                onClick = {
                    selected?.let { reason ->
                        onSubmit(
                            reason,
                            note.trim().takeIf { reason.requiresNote && note.isNotBlank() },
                            deferDate.toString().takeIf { reason == AiTaskIgnoreReason.BadTiming },
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp).testTag("aiTask.ignore.confirm"),
                enabled = canSubmit,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = hopuDanger),
            ) {
                Text(if (submitting) "处理中…" else "确认忽略")
            }
            // Cancel calls onDismiss directly and relies on enabled = !submitting rather than the
            // requestDismiss guard.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth().testTag("aiTask.ignore.cancel"),
                enabled = !submitting,
            ) { Text("取消") }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Collects a result text and a contact channel, then passes the trimmed text and the channel to
 * onSubmit. Both values reset when task.id changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiTaskCompletionSheet(
    task: HopuTaskDTO,
    submitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, AiTaskCompletionChannel) -> Unit,
) {
    var result by remember(task.id) { mutableStateOf("") }
    var channel by remember(task.id) {
        // The channel is preselected from the task's suggestion by code; null or an unknown code
        // falls back to Phone.
        mutableStateOf(AiTaskCompletionChannel.entries.firstOrNull { it.code == task.channelSuggestion } ?: AiTaskCompletionChannel.Phone)
    }
    val requestDismiss = { if (!submitting) onDismiss() }
    ModalBottomSheet(
        onDismissRequest = requestDismiss,
        modifier = Modifier.testTag("aiTask.complete.bottomSheet"),
        containerColor = hopuBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("填写完成结果", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = hopuInk)
            Text(task.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = hopuInk)
            Text(task.patientName ?: "未关联患者", style = MaterialTheme.typography.bodySmall, color = hopuWarmGray)
            Text("联系渠道", fontWeight = FontWeight.Bold, color = hopuWarmGrayDeep, style = MaterialTheme.typography.labelSmall)
            // All four channel buttons share the row through weight(1f), and their labels are held
            // to one line with an ellipsis so the longer labels cannot push the row wider.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                AiTaskCompletionChannel.entries.forEach { option ->
                    val selectedChannel = channel == option
                    Surface(
                        onClick = { channel = option },
                        modifier = Modifier.weight(1f).height(38.dp).testTag("aiTask.complete.channel.${option.code}"),
                        shape = RoundedCornerShape(10.dp),
                        color = if (selectedChannel) hopuPrimary else Color.White,
                        contentColor = if (selectedChannel) Color.White else hopuPrimary,
                        border = BorderStroke(1.dp, if (selectedChannel) hopuPrimary else hopuHairline),
                    ) { Text(option.label, modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
            }
            OutlinedTextField(
                value = result,
                onValueChange = { result = it },
                modifier = Modifier.fillMaxWidth().height(150.dp).testTag("aiTask.complete.result"),
                label = { Text("完成结果") },
                placeholder = { Text("记录本次沟通的结果") },
                maxLines = 6,
            )
            // The result must be non-blank, and the text sent is trimmed, so "  已联系  " is
            // submitted as "已联系".
            val canSubmit = result.isNotBlank() && !submitting
            Button(
                onClick = { onSubmit(result.trim(), channel) },
                modifier = Modifier.fillMaxWidth().height(48.dp).testTag("aiTask.complete.confirm"),
                enabled = canSubmit,
                shape = RoundedCornerShape(14.dp),
            ) { Text(if (submitting) "提交中…" else "完成任务") }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Shows the evaluation summary and one card per point result for a task, loading the data itself.
 * Loading, error and content are mutually exclusive states, and unlike the other sheets, dismissal
 * is never blocked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskCompletionDetailSheet(
    session: AppSession,
    task: HopuTaskDTO,
    canOverride: Boolean,
    onDismiss: () -> Unit,
    onOpenEvidence: (String, String, Int?) -> Unit,
) {
    var detail by remember(task.id) { mutableStateOf<HopuTaskCompletionDetailDTO?>(null) }
    var loading by remember(task.id) { mutableStateOf(true) }
    var error by remember(task.id) { mutableStateOf<String?>(null) }

    // Runs once per task.id, so a changed task cancels the old fetch and starts a new one. On
    // failure the exception message is shown, or the fallback text when the message is null, and
    // loading is cleared whether the fetch succeeds or fails.
    LaunchedEffect(task.id) {
        loading = true
        runCatching { session.api.taskCompletion(task.id) }
            .onSuccess { detail = it; error = null }
            .onFailure { error = it.message ?: "完成度暂不可用" }
        loading = false
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("aiTask.completion.bottomSheet"),
        containerColor = hopuBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 720.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("任务完成度", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = hopuInk)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss) { Text("完成") }
            }
            if (loading) {
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 42.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("评估加载中…")
                }
            } else if (error != null) {
                Text(error.orEmpty(), color = hopuWarmGrayDeep, modifier = Modifier.fillMaxWidth().padding(vertical = 36.dp))
            } else {
                // The content branch can still have a null detail or evaluation, and that case
                // shows the unevaluated text with no weight line.
                val evaluation = detail?.evaluation
                val color = completionTierColor(evaluation?.score)
                Surface(
                    modifier = Modifier.fillMaxWidth().testTag("aiTask.completion.score"),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, hopuHairline),
                ) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.Bottom) {
                            // The cases are checked in order: no evaluation, evaluating,
                            // unjudgeable, then scored. A scored evaluation with a null score
                            // shows 0% in gray, because completionTierColor receives null,
                            // together with the lowest verdict label.
                            when {
                                evaluation == null -> Text("未评估", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = hopuWarmGray)
                                evaluation.status == "evaluating" -> {
                                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                                    Spacer(Modifier.width(8.dp))
                                    Text("评估中…", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = hopuWarningDeep)
                                }
                                evaluation.status == "unjudgeable" -> {
                                    Text("完成度 —", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = hopuWarmGrayDeep)
                                    Spacer(Modifier.width(8.dp))
                                    Text("不可判", style = MaterialTheme.typography.labelSmall, color = hopuWarmGray)
                                }
                                else -> {
                                    Text("完成度", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = hopuWarmGray)
                                    Spacer(Modifier.width(6.dp))
                                    Text("${evaluation.score?.toInt() ?: 0}%", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = color)
                                    Spacer(Modifier.weight(1f))
                                    Text(when {
                                        // Elvis binds tighter than >=, so a null score compares as
                                        // 0.0. The thresholds match completionTierColor: 80 gives
                                        // the strongest label, 65 the middle one and 30 the
                                        // lowest.
                                        evaluation.score ?: 0.0 >= 80 -> "推进扎实"
                                        evaluation.score ?: 0.0 >= 50 -> "初步沟通"
                                        else -> "明显缺漏"
                                    }, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = color)
                                }
                            }
                        }
                        // The weight line appears only for scored evaluations whose
                        // judgeableWeight is above zero.
                        if (evaluation != null && evaluation.status != "evaluating" && evaluation.status != "unjudgeable" && evaluation.judgeableWeight > 0) {
                            Text("可判权重 ${evaluation.judgeableWeight}% · 总权重 ${evaluation.totalWeight}%", style = MaterialTheme.typography.labelSmall, color = hopuWarmGray)
                        }
                        // This hint appears only while the status is evaluating.
                        if (evaluation?.status == "evaluating") {
                            Text("点刷新或稍后再看", style = MaterialTheme.typography.bodySmall, color = hopuWarmGrayDeep)
                        }
                    }
                }

                // A null pointResults list renders no cards rather than failing.
                detail?.pointResults.orEmpty().forEach { point ->
                    CompletionPointCard(point = point, onOpenEvidence = onOpenEvidence)
                }

                // This sheet only states the permission; it offers no override action.
                if (canOverride && evaluation != null) {
                    Text("具备人工修正权限；请在 Web 任务看板留痕修正。", style = MaterialTheme.typography.bodySmall, color = hopuWarmGrayDeep)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Colours and labels one point by its verdict. met and absence_verified are both success, unmet is
 * danger, and any other value, including null, gets the warning tone and the unjudgeable label.
 */
@Composable
private fun CompletionPointCard(
    point: HopuTaskCompletionPointDTO,
    onOpenEvidence: (String, String, Int?) -> Unit,
) {
    val color = when (point.verdict) {
        "met" -> hopuSuccess
        "unmet" -> hopuDanger
        "absence_verified" -> hopuSuccess
        else -> hopuWarningDeep
    }
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White, border = BorderStroke(1.dp, hopuHairline)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The dot is 9dp and coloured by the verdict. clip comes before background so the
                // fill is circular.
                Box(modifier = Modifier.size(9.dp).clip(CircleShape).background(color).padding(top = 4.dp))
                Text(point.pointLabel, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, color = hopuInk)
                // weight is a fraction, so 0.25 shows as 25% and 0.333 is truncated to 33%.
                Text("权重 ${(point.weight * 100).toInt()}%", style = MaterialTheme.typography.labelSmall, color = hopuWarmGray)
            }
            Text(when (point.verdict) {
                "met" -> "已完成"
                "unmet" -> "未完成"
                "absence_verified" -> "负向要点未出现"
                else -> "不可判"
            }, style = MaterialTheme.typography.labelSmall, color = color, fontWeight = FontWeight.Bold)
            // Blank or missing evidence hides the divider, the text and the jump label together.
            val evidence = point.evidenceText?.takeIf(String::isNotBlank)
            if (evidence != null) {
                HorizontalDivider(color = hopuHairline)
                // Both IDs are required before the evidence becomes clickable and the jump label
                // appears.
                val hasRecording = point.recordingId != null && point.transcriptSegmentId != null
                Text(
                    evidence,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = hasRecording) {
                            // return@let skips the callback if the segment ID is null.
                            // startSeconds is passed as is and may be null.
                            point.recordingId?.let { recordingId ->
                                onOpenEvidence(recordingId, point.transcriptSegmentId ?: return@let, point.startSeconds)
                            }
                        }
                        .testTag("aiTask.completion.evidence.${point.id}")
                        .padding(vertical = 2.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = hopuWarmGrayDeep,
                )
                if (hasRecording) {
                    // A null start time is shown as 00:00.
                    Text(
                        "定位到录音 ${formatSeconds(point.startSeconds ?: 0)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = hopuPrimary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * Negative input is clamped to zero. 125 becomes "02:05", and minutes never roll over into hours,
 * so 3725 becomes "62:05".
 */
private fun formatSeconds(total: Int): String {
    val safe = total.coerceAtLeast(0)
    return "%02d:%02d".format(safe / 60, safe % 60)
}
