/*
 * Lets staff view and record a task's next-visit booking feedback: booked, refused by the patient,
 * or not needed. The pure helpers check dates, decide whether feedback is still owed and turn
 * feedback codes into display text using the label maps. NextVisitBooking shows a summary banner,
 * an explanation sheet and an editor sheet. When the caller supplies loadDetails, the banner
 * fetches the full task, and its guide and feedback override the ones passed in. Saving goes
 * through the editor's coroutine to onSave, then patches that loaded copy so the banner shows the
 * new answer.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuNextVisitFeedbackDTO
import com.lorvetec.workbench.android.api.HopuNextVisitGuideDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Keys are the choice codes the editor stores and checks against; mapOf keeps insertion order,
 * which sets the left-to-right order of the editor's three chips.
 */
private val choices = mapOf(
    "booked" to "已约",
    "refused" to "病人不约",
    "not_needed" to "不用约"
)

/**
 * The "custom" key is special: selecting it shows the date field, and only then is customDate
 * saved and validated.
 */
private val intervals = mapOf(
    "1w" to "1 周",
    "2w" to "2 周",
    "1m" to "1 个月",
    "3m" to "3 个月",
    "6m" to "半年",
    "custom" to "选日期"
)

/**
 * Some codes share one label, such as ortho and retainer, so the editor shows two chips with the
 * same text, each selecting its own code.
 */
private val projects = mapOf(
    "filling" to "补牙",
    "root_canal" to "根管做完",
    "crown_restoration" to "戴冠 / 嵌体 / 贴面",
    "recement" to "粘冠 / 拆冠 / 调咬合",
    "denture_removable" to "活动 / 全口义齿",
    "implant_surgery" to "种植手术",
    "implant_restoration" to "种植戴牙后",
    "ortho" to "正畸在治 / 戴保持器",
    "retainer" to "正畸在治 / 戴保持器",
    "extraction_regular" to "拔牙（成人）",
    "extraction_wisdom" to "智齿 / 阻生牙",
    "perio_therapy" to "牙周刮治",
    "scaling_med" to "洗牙 + 牙周上药",
    "child_extraction" to "拔乳牙",
    "child_sealant" to "窝沟封闭 / 涂氟",
    "child_fluoride" to "窝沟封闭 / 涂氟",
    "child_filling" to "儿童补牙 / 乳牙根管",
    "scaling" to "洗牙（查出问题）",
    "whitening" to "美白",
    "exam" to "检查 / 拍片",
    "emergency" to "急症处理（冲洗、引流）"
)

/**
 * Looked up only when the choice is "refused"; the "other" key opens the free-text note field.
 */
private val refusalReasons = mapOf(
    "considering" to "再想想",
    "cost" to "怕花钱",
    "no_time" to "没时间",
    "out_of_town" to "外地",
    "other_clinic" to "去别家",
    "other" to "其他"
)

/**
 * Used for every choice other than "refused". Keys such as "out_of_town" and "other" also appear
 * in refusalReasons, so the choice decides which label a code gets.
 */
private val exemptReasons = mapOf(
    "treatment_finished" to "疗程结束、后面不用再来",
    "out_of_town" to "外地临时来",
    "referred" to "转外院",
    "other" to "其他"
)

/**
 * The date is computed in the Asia/Shanghai zone whatever the device zone is. For example, an
 * instant at 23:30 Shanghai time on day D yields D+1.
 */
fun nextVisitMinimumDate(now: Instant = Instant.now()): LocalDate =
    now.atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().plusDays(1)

/**
 * LocalDate.parse accepts only ISO yyyy-MM-dd. Blank or malformed text throws inside runCatching
 * and yields false, and a date equal to the minimum is accepted.
 */
fun validNextVisitDate(value: String, minimum: LocalDate = nextVisitMinimumDate()): Boolean =
    runCatching { !LocalDate.parse(value).isBefore(minimum) }.getOrDefault(false)

/**
 * A missing guide makes the let return null, and null == true is false, so only an editable guide
 * with no feedback yet counts.
 */
fun HopuTaskDTO.needsNextVisitFeedback(): Boolean =
    nextVisitGuide?.let { it.canEdit && nextVisitFeedback == null } == true

/**
 * Booked feedback lists the project label and the date, and other choices list one reason.
 * Server-provided text wins for the project and date, while the mapped label wins for the reason.
 * For example, booked, category "filling" and interval "2w" with no labels gives the three labels
 * joined by " · ". Unknown codes with no fallback are dropped by listOfNotNull.
 */
fun nextVisitFeedbackSummary(feedback: HopuNextVisitFeedbackDTO): String {
    val detail = if (feedback.choice == "booked") {
        listOfNotNull(feedback.categoryLabel ?: projects[feedback.category], feedback.customDate ?: intervals[feedback.intervalCode])
    } else {
        // Any choice that is not "refused", including an unrecognised one, is looked up in
        // exemptReasons.
        val reasons = if (feedback.choice == "refused") refusalReasons else exemptReasons
        listOfNotNull(reasons[feedback.reasonCode] ?: feedback.note)
    }
    return (listOf(choices[feedback.choice].orEmpty()) + detail).joinToString(" · ")
}

@Composable
fun NextVisitBooking(
    task: HopuTaskDTO,
    onSave: (suspend (HopuNextVisitFeedbackDTO) -> Unit)?,
    compact: Boolean = false,
    details: Boolean = false,
    loadDetails: (suspend (String) -> HopuTaskDTO)? = null
) {
    // A task without a guide renders nothing.
    val seed = task.nextVisitGuide ?: return
    // Keyed on id, guide and feedback, so a newer task passed in by the caller discards any stale
    // loaded copy instead of being overridden by it.
    val loadedTask = remember(task.id, seed, task.nextVisitFeedback) { mutableStateOf<HopuTaskDTO?>(null) }
    // These flags are keyed only on the id, so they survive feedback updates for the same task.
    val loadFailed = remember(task.id) { mutableStateOf(false) }
    val reloadVersion = remember(task.id) { mutableIntStateOf(0) }
    val showExplanation = remember(task.id) { mutableStateOf(false) }

    // Opening the explanation sheet or passing details = true triggers the fetch. Bumping
    // reloadVersion re-keys the effect, and that is how the retry button refetches.
    LaunchedEffect(task.id, details, showExplanation.value, reloadVersion.intValue, seed, task.nextVisitFeedback) {
        if ((details || showExplanation.value) && loadDetails != null) {
            loadFailed.value = false
            try {
                loadedTask.value = loadDetails(task.id)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Any earlier loaded copy is kept; the flag only reveals the retry button in the
                // explanation sheet.
                loadFailed.value = true
            }
        }
    }

    // Only the guide and feedback come from the loaded copy; every other field stays from the task
    // passed in.
    val displayTask = loadedTask.value?.let {
        task.copy(nextVisitGuide = it.nextVisitGuide, nextVisitFeedback = it.nextVisitFeedback)
    } ?: task
    // If the loaded copy has no guide, the composable stops rendering here.
    val guide = displayTask.nextVisitGuide ?: return
    val showEditor = remember(task.id) { mutableStateOf(false) }
    val feedback = displayTask.nextVisitFeedback
    val booked = feedback?.choice == "booked"
    // Shows the text after the last "·", trimmed. "A · B" becomes "B", and text without "·" comes
    // back whole. If that part is blank, the full suggestion is used.
    val fallbackSuggestion = guide.suggestion.substringAfterLast("·").trim().ifBlank { guide.suggestion }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The banner takes the success tint only when the feedback says booked.
        Row(
            Modifier
                .fillMaxWidth()
                .background((if (booked) hopuSuccess else hopuPrimary).copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                .padding(start = 10.dp, top = 3.dp, end = 2.dp, bottom = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            HopuIcon(IosSymbols.CalendarBadgeClock, contentDescription = null, modifier = Modifier.size(15.dp), tint = hopuPrimary)
            if (!compact) Text("下次预约", color = hopuPrimary, style = MaterialTheme.typography.labelSmall)
            Text(feedback?.let(::nextVisitFeedbackSummary) ?: "建议 $fallbackSuggestion", Modifier.weight(1f), color = if (booked) hopuSuccess else hopuInk, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            if (feedback == null) Text("未反馈", color = hopuPrimary, style = MaterialTheme.typography.labelSmall)
            // Besides opening the sheet, setting this flag starts the detail load in the effect
            // above.
            IconButton(onClick = { showExplanation.value = true }, modifier = Modifier.size(38.dp)) {
                HopuIcon(IosSymbols.HelpOutline, contentDescription = "查看说法和原因", modifier = Modifier.size(13.dp), tint = hopuPrimary)
            }
        }

        // Editing needs both an editable guide and a save callback. The button is filled only
        // while feedback is still missing.
        if (guide.canEdit && onSave != null) {
            TodoVisitActionButton(
                text = if (feedback == null) "约下次反馈" else "修改约下次反馈",
                systemImage = IosSymbols.CalendarBadgeClock,
                color = hopuPrimary,
                filled = feedback == null,
                onClick = { showEditor.value = true },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }

    // The sheet reads guide and feedback from displayTask, so fields fetched by the effect appear
    // once the load completes.
    if (showExplanation.value) FollowupSheetScaffold(
        { showExplanation.value = false },
        "nextVisit.explanationSheet"
    ) {
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Text("下次预约说明", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            if (feedback != null) NextVisitExplanationRow("反馈结果", nextVisitFeedbackSummary(feedback))
            // lastVisitUnbooked is nullable, and only an explicit true shows the reminder.
            if (guide.lastVisitUnbooked == true) Text("上次走时没约下次，这次记得沟通预约。", color = hopuPrimary)
            // With a date but no project, the row shows the date followed by a trailing space.
            NextVisitExplanationRow("上次到诊", guide.lastVisitDate?.let { "$it ${guide.lastVisitProject ?: ""}" } ?: "第一次来")
            NextVisitExplanationRow("本次项目", guide.appointmentProject?.takeIf { it.isNotBlank() } ?: "没写预约项目")
            NextVisitExplanationRow("预约建议", guide.suggestion)
            guide.referenceSpeech?.takeIf { it.isNotBlank() }?.let { NextVisitExplanationRow("参考说法", it) }
            guide.reason?.takeIf { it.isNotBlank() }?.let { NextVisitExplanationRow("建议原因", it) }
            guide.review?.takeIf { it.isNotBlank() }?.let { NextVisitExplanationRow("复查看点", it) }
            NextVisitExplanationRow("沟通提醒", "椅子上当场约，给两个时间让病人选。\n讲问题，不催治，治不治病人自己定。\n这次不处理可以，但不能不约，约的是回来看看有没有变化。")
            // Appears only after a failed load; incrementing the counter restarts the effect.
            if (loadFailed.value) TextButton(onClick = { reloadVersion.intValue += 1 }) { Text("重新获取完整建议") }
        }
        TodoVisitActionButton(
            "关闭",
            IosSymbols.Close,
            hopuWarmGrayDeep,
            filled = false,
            onClick = { showExplanation.value = false },
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp).testTag("nextVisit.explanation.close")
        )
    }

    // The patch runs only if onSave returns normally. A thrown error skips it and reaches the
    // editor's runCatching. If nothing was loaded, loadedTask stays null, and the banner waits for
    // the caller to pass the updated task.
    if (showEditor.value && onSave != null) NextVisitEditor(displayTask, onSave = {
        onSave(it)
        loadedTask.value = loadedTask.value?.copy(nextVisitFeedback = it)
    }, dismiss = { showEditor.value = false })
}

@Composable
private fun NextVisitExplanationRow(title: String, text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(title, color = hopuWarmGrayDeep, style = MaterialTheme.typography.labelSmall)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun NextVisitEditor(
    task: HopuTaskDTO,
    onSave: suspend (HopuNextVisitFeedbackDTO) -> Unit,
    dismiss: () -> Unit
) {
    // Opens with the task's current guide and feedback so the editor starts from the existing
    // answer.
    val guide = task.nextVisitGuide ?: return
    val feedback = task.nextVisitFeedback
    val scope = rememberCoroutineScope()
    // remember has no keys, so each field is seeded from feedback once and then ignored if the
    // task changes while the sheet is open. New entries default to booked, with the guide's own
    // category.
    val choice = remember { mutableStateOf(feedback?.choice ?: "booked") }
    val category = remember { mutableStateOf(feedback?.category ?: guide.category.orEmpty()) }
    val interval = remember { mutableStateOf(feedback?.intervalCode.orEmpty()) }
    val custom = remember { mutableStateOf(feedback?.customDate.orEmpty()) }
    val reason = remember { mutableStateOf(feedback?.reasonCode.orEmpty()) }
    val note = remember { mutableStateOf(feedback?.note.orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    // Adding with `+` keeps the position of an existing key and only swaps its label for the
    // guide's; a new key goes after the built-in projects.
    val categories = if (guide.category != null && guide.categoryLabel != null) projects + (guide.category to guide.categoryLabel) else projects
    // Booked needs a category and an interval, plus a valid date when the interval is custom.
    // Otherwise a reason is required, and a note is required only for not_needed with reason
    // "other". For example, refused with "other" and an empty note is valid.
    val valid = if (choice.value == "booked") {
        category.value.isNotBlank() && interval.value.isNotBlank() && (interval.value != "custom" || validNextVisitDate(custom.value))
    } else {
        reason.value.isNotBlank() && (choice.value != "not_needed" || reason.value != "other" || note.value.isNotBlank())
    }
    // Dismissing is ignored while a save is in flight, so the sheet cannot close under a pending
    // request.
    FollowupSheetScaffold({ if (!saving.value) dismiss() }, "nextVisit.feedbackSheet") { Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("约下次反馈", style = MaterialTheme.typography.titleMedium)
        Text(guide.suggestion)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Switching choice clears reason and note because the reason codes depend on the
            // choice; category, interval and date are kept.
            choices.forEach { (code, label) ->
                FilterChip(selected = choice.value == code, onClick = { choice.value = code; reason.value = ""; note.value = "" }, label = { Text(label, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, maxLines = 1, softWrap = false) }, modifier = Modifier.weight(1f))
            }
        }
        if (choice.value == "booked") {
            NextVisitOptions("约的什么", categories, category.value) { category.value = it }
            NextVisitOptions("多久", intervals, interval.value) { interval.value = it }
            // The error shows only for non-blank text, so an empty field is not marked red but
            // still disables Save through valid.
            if (interval.value == "custom") OutlinedTextField(custom.value, { custom.value = it }, Modifier.fillMaxWidth().background(hopuFieldBackground), label = { Text("下次日期") }, supportingText = { Text("用 2026-07-01 格式，最早明天") }, singleLine = true, isError = custom.value.isNotBlank() && !validNextVisitDate(custom.value))
        } else {
            val reasons = if (choice.value == "refused") refusalReasons else exemptReasons
            NextVisitOptions("原因", reasons, reason.value) { reason.value = it }
            // Changing the reason away from "other" hides this field but keeps its text, and note
            // is saved as typed, even when empty.
            if (reason.value == "other") OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth().background(hopuFieldBackground), label = { Text("原因备注") })
        }
        if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.error)
    }
    Row(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = dismiss, enabled = !saving.value, modifier = Modifier.weight(1f)) { Text("取消") }
        // Blank codes become null, and customDate is kept only when the interval is custom.
        // Category and interval are still sent after switching to a non-booked choice, because
        // only reason and note are cleared.
        Button(
            onClick = {
                saving.value = true
                message.value = ""
                val saved = HopuNextVisitFeedbackDTO(
                    choice = choice.value,
                    category = category.value.ifBlank { null },
                    intervalCode = interval.value.ifBlank { null },
                    customDate = custom.value.takeIf { interval.value == "custom" }?.ifBlank { null },
                    reasonCode = reason.value.ifBlank { null },
                    note = note.value
                )
                scope.launch {
                    // dismiss runs only after onSave succeeds. Any thrown error, cancellation
                    // included, becomes the inline message, falling back to the generic text when
                    // the exception has no message.
                    runCatching {
                        onSave(saved)
                        dismiss()
                    }.onFailure { message.value = it.message ?: "保存失败" }
                    // Reset on both paths so the buttons work again after a failure.
                    saving.value = false
                }
            },
            enabled = valid && !saving.value,
            modifier = Modifier.weight(1f)
        ) { Text("保存") }
    }
    }
}

/**
 * Emits the title and one chip per map entry in the map's order; selection is matched by code, not
 * label.
 */
@Composable
private fun NextVisitOptions(title: String, options: Map<String, String>, selected: String, select: (String) -> Unit) {
    Text(title, style = MaterialTheme.typography.bodySmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (code, label) ->
            FilterChip(selected = selected == code, onClick = { select(code) }, label = { Text(label) })
        }
    }
}
