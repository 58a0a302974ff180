/*
 * Builds the Compose bottom sheets for a follow-up item: a detail sheet that loads the item, shows
 * patient context and the draft message, and ends in an action bar, plus a feedback sheet that
 * submits one outcome option for the item. Both sheets put their content inside
 * FollowupSheetScaffold, a full-height modal with a tappable see-through strip above a rounded
 * surface. Each sheet keeps its item state in remembered Compose state and loads it through
 * HopuApiClient.followupItem. The detail sheet polls again every 4 seconds while a draft is
 * pending. It opens the feedback, reject, records and visit-analysis sheets by flipping boolean
 * flags and passes result texts upward through onChanged. The top-level helpers format labels,
 * footnotes and subtitles from the item DTO, and small wrappers read and write MutableState values
 * for code that receives the state objects directly.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import com.lorvetec.workbench.android.api.HopuFollowupRecentContactDTO
import com.lorvetec.workbench.android.api.HopuFollowupRecentContactPageDTO
import com.lorvetec.workbench.android.api.HopuFollowupSkippedBasisDTO
import java.time.LocalDate
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupFeedbackOptionDTO
import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO
import com.lorvetec.workbench.android.api.HopuFollowupVisitAnalysisDTO
import com.lorvetec.workbench.android.api.followupRejectedMinute
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Height of the see-through strip that FollowupSheetScaffold puts above the visible surface.
 * Tapping that strip dismisses the sheet, so changing this value also changes the size of the tap
 * target.
 */
val FollowupSheetTopGap = 56.dp

/**
 * Full-height modal wrapper shared by the sheets in this file. It emits the dismiss strip first,
 * then a rounded Column that holds the caller's content, so any layout a caller builds starts
 * below the strip.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FollowupSheetScaffold(
    onDismiss: () -> Unit,
    tag: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight to full height instead of stopping at
    // a half state. Together with fillMaxHeight, this makes the top strip the only see-through
    // part of the sheet.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The container is transparent, rectangular and has no drag handle, so the sheet draws no
    // surface of its own. The rounded corners and background come from the inner Column, and that
    // is what keeps the strip above it clear.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = Modifier.fillMaxHeight().testTag(tag),
        shape = RectangleShape,
        containerColor = Color.Transparent,
        contentColor = hopuInk,
        tonalElevation = 0.dp,
        dragHandle = null,
    ) {
        // A remembered interaction source combined with indication = null lets the strip take
        // clicks without showing a ripple across the top of the screen.
        val interactionSource = remember { MutableInteractionSource() }
        // Tapping the transparent gap above the sheet surface dismisses the sheet.
        Box(
            Modifier
                .fillMaxWidth()
                .height(FollowupSheetTopGap)
                .testTag("$tag.gap")
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onDismiss,
                ),
        )
        // This is the visible sheet surface: clipped to rounded top corners, then filled. Its
        // ".surface" test tag lets tests tell it apart from the ".gap" strip above.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(hopuFollowupBackground)
                .testTag("$tag.surface"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A decorative pill that stands in for the drag handle disabled above. It has no
            // gesture of its own, so dragging behaviour comes only from ModalBottomSheet.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 11.dp, bottom = 3.dp)
                    .width(34.dp)
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(hopuWarmGray.copy(alpha = 0.35f)),
            )
            // Content runs in ColumnScope, so callers can use weight(1f) to share the height left
            // below the pill, which both sheets in this file do.
            content()
        }
    }
}

/**
 * Tab label for a channel key in the feedback sheet. Any key other than "phone" or "wechat" falls
 * to the last branch, so "wecom" and unknown keys get the same label.
 */
private fun channelTabLabel(channel: String): String =
    when (channel) {
        "phone" -> "电话联系"
        "wechat" -> "微信联系"
        else -> "企微"
    }

/**
 * Label for the detail sheet's primary button when the item has no draft or is a manual contact.
 * It uses the same three-way fallback as the tab label.
 */
fun noDraftActionLabel(channel: String): String =
    when (channel) {
        "phone" -> "打电话"
        "wechat" -> "打开微信"
        else -> "打开企微"
    }

/**
 * Primary-button label for non-wecom channels once a draft exists. In the detail sheet's label
 * chain, "wecom" is matched earlier and uses dto.weComSendLabel, so this function only runs for
 * the other keys.
 */
private fun primaryActionLabel(channel: String): String =
    when (channel) {
        "phone" -> "打电话"
        "wechat" -> "复制文案"
        else -> "发送消息"
    }

/**
 * The red used in this file for load and submit errors, stop-option chips and hints, the
 * confirm-stop button and the reject link.
 */
private val Alert = Color(0xFFC23B3B)

/**
 * Loads the item itself from itemId rather than taking a DTO, lets the user pick one option code
 * under the current channel plus an optional note, and submits them together. After a successful
 * submit, onDone receives the server's toast text; the sheet does not close itself, so the caller
 * has to remove it.
 */
@Composable
fun FollowupFeedbackSheet(api: HopuApiClient, itemId: String, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var detail by remember { mutableStateOf<HopuFollowupItemDetailDTO?>(null) }
    // Starts empty and is set only after the load succeeds. Until then the loading branch is
    // shown, so groupsFor and isInlineFor never see the empty value.
    var channel by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    // An empty string means no option is chosen, and the submit button stays disabled until a chip
    // sets a code. Switching tabs does not clear it.
    var selectedCode by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Drives the confirmation dialog. The submit handler sets it only when the chosen code belongs
    // to a group whose outcome is "stop".
    var confirmStop by remember { mutableStateOf(false) }

    // Keyed on itemId, so a different item relaunches the load. On success the first listed
    // channel is preselected, with "wecom" as the fallback for an empty list. On failure, error
    // holds the message (or the exception's toString) and replaces the spinner.
    LaunchedEffect(itemId) {
        runCatching { api.followupItem(itemId) }
            .onSuccess { detail = it; channel = it.channels.firstOrNull() ?: "wecom" }
            .onFailure { error = it.message ?: it.toString() }
    }

    FollowupSheetScaffold(onDismiss = onDismiss, tag = "followupPlan.feedback.sheet") {
        // A local copy of the delegated state, so the null check below smart-casts for the rest of
        // this pass.
        val current = detail
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(bottom = 22.dp)) {
            Box(Modifier.fillMaxWidth()) {
                // The title switches to its second wording when the item was auto-completed. This
                // matches the detail sheet, which opens this sheet from its addFeedback button in
                // that state.
                Text(
                    text = if (current?.isAutoCompleted == true) "补一条反馈" else "填写反馈",
                    color = hopuInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "✕",
                    color = hopuWarmGray,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .clip(CircleShape)
                        .clickable(onClick = onDismiss)
                        .testTag("followupPlan.feedback.close")
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
            if (current != null) {
                // The subtitle joins three parts: the patient name, the title chip, and a contact
                // label. The label is picked in order: service-group target first, then
                // channelGroup "wecom", otherwise manual contact.
                Text(
                    "${current.patientName} · ${followupDetailTitleChip(current)} · ${if (current.isGroupTarget) "企微服务群" else if (current.channelGroup == "wecom") "企微" else "手动联系"}",
                    color = hopuWarmGray,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                )
            }
            Spacer(Modifier.height(11.dp))
            FollowupDivider()
            Spacer(Modifier.height(13.dp))

            // detail stays null until the load succeeds, so the spinner shows while loading and
            // the error text replaces it after a failed load.
            if (current == null) {
                Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                    val loadError = error
                    if (loadError != null) {
                        Text(loadError, color = Alert, fontSize = 12.sp)
                    } else {
                        CircularProgressIndicator(color = hopuPrimary)
                    }
                }
            } else {
                // weight(1f) lets the tabs, options, note and error share the space that scrolls,
                // while the spacer and the submit box below stay pinned at the bottom of the
                // sheet.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // Tabs appear only when the item lists more than one channel. With exactly one
                    // channel, the load has already selected it.
                    if (current.channels.size > 1) {
                        FollowupSegmented(
                            current.channels.map { it to channelTabLabel(it) },
                            channel,
                            onChannelSelected = { channel = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("followupPlan.feedback.tab.")
                                .padding(bottom = 11.dp),
                            testPrefix = "followupPlan.feedback.tab.",
                        )
                    }

                    // Selection is ignored while a submit is in flight.
                    val chip: @Composable (HopuFollowupFeedbackOptionDTO, Boolean) -> Unit = { option, destructive ->
                        FeedbackChip(
                            title = option.label,
                            selected = option.code == selectedCode,
                            destructive = destructive,
                        ) {
                            if (!submitting) selectedCode = option.code
                        }
                    }

                    // There are two layouts. The inline one puts every option of every group into
                    // one flow row and shows a stop group's hint only once one of its options is
                    // selected. The other layout shows each group's hint above its own row at all
                    // times.
                    if (current.isInlineFor(channel)) {
                        val inlineOptions = current.flatOptionsFor(channel)
                        FlowRowCompat(spacing = 6.dp) {
                            inlineOptions.forEach { (option, group) ->
                                chip(option, group.outcome == "stop")
                            }
                        }
                        // Looks for the pair whose group outcome is "stop" and whose option code
                        // matches the selection, and shows that group's hint in red. When nothing
                        // matches, or the hint is empty, no hint text is drawn.
                        val hint = inlineOptions
                            .firstOrNull { (option, group) -> group.outcome == "stop" && option.code == selectedCode }
                            ?.second?.hint.orEmpty()
                        if (hint.isNotEmpty()) {
                            Spacer(Modifier.height(6.dp))
                            Text(hint, color = Alert, fontSize = 11.sp, modifier = Modifier.testTag("followupPlan.feedback.stopHint"))
                        }
                        Spacer(Modifier.height(10.dp))
                    } else {
                        // In the grouped layout the hint sits above each group's chips whatever is
                        // selected, and a stop group's chips are drawn with the alert style.
                        current.groupsFor(channel).forEach { group ->
                            Text(group.hint, color = hopuWarmGray, fontSize = 11.sp)
                            Spacer(Modifier.height(6.dp))
                            FlowRowCompat(spacing = 6.dp) {
                                group.options.forEach { option ->
                                    chip(option, group.outcome == "stop")
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                        }
                    }

                    // The note goes to submitFollowupFeedback exactly as typed; an empty note is
                    // sent as an empty string.
                    FollowupNoteField(note) { note = it }
                    // Once the item has loaded, error is only set by a failed submit, because a
                    // failed load leaves current null and takes the spinner branch instead.
                    error?.let {
                        Spacer(Modifier.height(9.dp))
                        Text(it, color = Alert, fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(13.dp))

                // Submitting needs a chosen code and no request in flight. Because of the second
                // condition, the button disables itself during a submit, which blocks double taps.
                val canSubmit = selectedCode.isNotEmpty() && !submitting
                // Computed from groupsFor(channel) in both layouts. A selection inside a "stop"
                // group routes the submit tap through the dialog instead of sending straight away.
                val requestConfirmStop = current.groupsFor(channel).any { group ->
                    group.outcome == "stop" && group.options.any { it.code == selectedCode }
                }
                // Clears the old error and marks the sheet busy before launching the request.
                // After a success, submitting stays true, so chips and the button stay locked
                // until the caller removes the sheet. After a failure, the error text shows and
                // the controls unlock again.
                val submitNow: () -> Unit = {
                    submitting = true
                    error = null
                    scope.launch {
                        runCatching { api.submitFollowupFeedback(itemId, channel, selectedCode, note) }
                            .onSuccess { onDone(it.toastText) }
                            .onFailure {
                                error = it.message
                                submitting = false
                            }
                    }
                }
                // The confirm button closes the dialog first and then runs the same submitNow path
                // as a normal submit. Cancelling, or tapping outside the dialog, only closes it
                // and keeps the selection.
                if (confirmStop) {
                    AlertDialog(
                        onDismissRequest = { confirmStop = false },
                        title = { Text("终止任务") },
                        text = { Text("终止后不会写入已触达反馈。") },
                        modifier = Modifier.testTag("followupPlan.feedback.confirmStop"),
                        confirmButton = {
                            TextButton(
                                modifier = Modifier.testTag("followupPlan.feedback.confirmStop.confirm"),
                                onClick = {
                                    confirmStop = false
                                    submitNow()
                                },
                            ) { Text("确认终止", color = Alert) }
                        },
                        dismissButton = {
                            TextButton(
                                modifier = Modifier.testTag("followupPlan.feedback.confirmStop.cancel"),
                                onClick = { confirmStop = false },
                            ) { Text("取消") }
                        },
                    )
                }
                // clickable(enabled = canSubmit) ignores taps while disabled, and the background
                // and text colours show which state the button is in.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (canSubmit) hopuPrimary else hopuWarmGray.copy(alpha = 0.16f))
                        .testTag("followupPlan.feedback.submit")
                        .clickable(enabled = canSubmit) {
                            // Stop options ask for confirmation before submitting.
                            if (requestConfirmStop) confirmStop = true else submitNow()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "提交",
                        color = if (canSubmit) Color.White else hopuWarmGrayLight,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * BasicTextField has no placeholder of its own, so the hint Text is drawn underneath it in the
 * same Box, and only while the value is empty. Typing the first character removes it.
 */
@Composable
private fun FollowupNoteField(
    value: String,
    onChange: (String) -> Unit,
) {
    Box(
        // 备注输入框
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(hopuFollowupInset)
            .border(1.dp, hopuFollowupHairline, RoundedCornerShape(9.dp))
            .testTag("followupPlan.feedback.note")
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        if (value.isEmpty()) {
            Text("补充一句（选填）：患者原话、要注意的事…", color = hopuWarmGrayLight, fontSize = 12.5.sp)
        }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = hopuInk, fontSize = 12.5.sp),
            cursorBrush = SolidColor(hopuPrimary),
        )
    }
}

/**
 * Pill-shaped choice chip. Colours follow a fixed precedence: selected beats alert, and alert
 * beats the plain style. A dashed border replaces the solid one only while the chip is not
 * selected.
 */
@Composable
internal fun FollowupChoiceChip(
    label: String,
    dashed: Boolean,
    alert: Boolean,
    selected: Boolean,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // 选中 = 主色；alert = 微警示；其余 = 细描边。
    val borderColor = when {
        selected -> hopuPrimary
        alert -> Alert.copy(alpha = 0.25f)
        else -> hopuFollowupHairline
    }
    // Modifier order matters here. clip comes before background and clickable, so both the fill
    // and the ripple stay inside the pill. padding comes last, so it adds inner space that is
    // still part of the click area.
    val modifier = Modifier
        .clip(CircleShape)
        .testTag(tag)
        .background(if (selected) hopuPrimary.copy(alpha = 0.08f) else hopuCard)
        .then(
            // dashed 且未选中时用虚线描边，否则实线描边。
            if (dashed && !selected) Modifier.dashedBorder(radius = 50.dp, color = hopuFollowupHairline)
            else Modifier.border(1.dp, borderColor, CircleShape),
        )
        .clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 11.dp, vertical = 6.dp)
    Box(modifier) {
        Text(
            label,
            color = when {
                selected -> hopuPrimary
                alert -> Alert
                dashed -> hopuWarmGrayDeep
                else -> hopuWarmGrayDeep
            },
            fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Shows one item in full: a header card, a scrolling middle that holds context sections and the
 * draft, and a bottom bar whose buttons depend on the item's state and channel. The editable
 * message is kept here across reloads. onChanged receives toast texts from child sheets and from
 * reopening. onRefresh is passed through only to followupPrimaryAction.
 */
@Composable
internal fun FollowupDetailSheet(
    api: HopuApiClient,
    itemId: String,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit = {},
    onChanged: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    var detail by remember { mutableStateOf<HopuFollowupItemDetailDTO?>(null) }
    var message by remember { mutableStateOf("") }
    // Starts as "wecom" and, in this sheet, is set only by the initial load. The blocking rule,
    // the label chain and followupDetailFootnote all read it.
    var channel by remember { mutableStateOf("wecom") }
    var showFeedback by remember { mutableStateOf(false) }
    // These are held as MutableState objects rather than delegated vars, so they can be handed to
    // helpers such as FollowupDetailShowRecordsAction and followupOpportunityContent, which set
    // them.
    val showRecords = remember { mutableStateOf(false) }
    val showVisitAnalysis = remember { mutableStateOf(false) }
    // Keyed on itemId, so switching items drops the cached analysis, its loading flag and its
    // error together.
    val visitAnalysis = remember(itemId) { mutableStateOf<HopuFollowupVisitAnalysisDTO?>(null) }
    val loadingVisitAnalysis = remember(itemId) { mutableStateOf(false) }
    val visitAnalysisError = remember(itemId) { mutableStateOf<String?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Tracks the last server draft applied while not editing, or whenever a reset is forced.
    // followupPrimaryAction receives it alongside the current message.
    var baseMessage by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf(false) }
    var showReject by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }

    // Always stores the new DTO, but replaces the message only when the user is not editing or
    // resetBase is set. This is what stops polling reloads from overwriting a draft being edited.
    fun apply(dto: HopuFollowupItemDetailDTO, resetBase: Boolean = false) {
        detail = dto
        if (!editing || resetBase) {
            message = dto.draftMessage.orEmpty()
            baseMessage = dto.draftMessage.orEmpty()
        }
    }

    // A failed reload is dropped without notice, and the previous detail stays on screen.
    suspend fun reload(resetBase: Boolean = false) {
        runCatching { api.followupItem(itemId) }
            .onSuccess { dto -> apply(dto, resetBase) }
    }

    // The first load forces a message reset and picks the first channel, falling back to "wecom".
    // A failure stores errorText, which the loading box then shows in place of its default text.
    LaunchedEffect(itemId) {
        runCatching { api.followupItem(itemId) }
            .onSuccess { dto ->
                apply(dto, true)
                channel = dto.channels.firstOrNull() ?: "wecom"
            }
            .onFailure { errorText = it.message }
    }

    // While the draft is still being written, poll every 4 seconds.
    LaunchedEffect(detail?.draftPending == true) {
        // The key is the pending flag itself, so this effect restarts only when the flag flips.
        // Example: pending true, wait 4 s, reload, still pending, wait again. Once a reload clears
        // the flag, the loop stops and the key change cancels the effect.
        while (detail?.draftPending == true) {
            delay(4_000)
            reload()
        }
    }

    // Each notice text starts its own 3.2 s timer. A new text changes the key and cancels the old
    // timer. The equality check also stops a finishing timer from clearing a newer notice.
    notice?.let { text ->
        LaunchedEffect(text) {
            delay(3_200)
            if (notice == text) {
                notice = null
            }
        }
    }

    FollowupSheetScaffold(
        onDismiss = onDismiss,
        tag = "followupPlan.detail.sheet"
    ) {
        val dto = detail
        // Before the first load succeeds, only this box is drawn, showing errorText or the default
        // loading text.
        if (dto == null) {
            Box(
                modifier = Modifier.fillMaxWidth().height(220.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    errorText ?: "正在取…",
                    color = hopuWarmGray,
                    fontSize = 13.sp
                )
            }
        } else {
            // The outer Box lets the toast overlay the bottom of the column without taking part in
            // its layout.
            Box(modifier = Modifier.fillMaxSize()) {
                Column(modifier = Modifier.fillMaxSize()) {
                // The header card sits outside the scroll area, so the name, due text and tags
                // stay visible while the middle scrolls.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 13.dp)
                        .padding(bottom = 10.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(hopuCard)
                        .border(1.dp, hopuFollowupHairline, RoundedCornerShape(13.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        Text(
                            dto.patientName,
                            modifier = Modifier.testTag("followupPlan.detail.name"),
                            color = hopuInk,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The gender/age text is drawn only when at least one of the two values is
                        // non-empty.
                        followupGenderAge(dto.gender, dto.age).takeIf { it.isNotEmpty() }?.let { text ->
                            Text(
                                text,
                                modifier = Modifier.testTag("followupPlan.detail.genderAge"),
                                color = hopuWarmGrayLight,
                                fontSize = 11.5.sp
                            )
                        }
                        Spacer(modifier = Modifier.weight(1f))
                        Text(dto.dueText, color = hopuWarmGray, fontSize = 11.5.sp)
                    }
                    Spacer(modifier = Modifier.height(7.dp))
                    FlowRowCompat(6.dp) {
                        FollowupDetailTags(dto)
                    }

                    followupDetailSubtitle(dto).takeIf { it.isNotEmpty() }?.let { subtitle ->
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            subtitle,
                            modifier = Modifier.testTag("followupPlan.detail.subtitle"),
                            color = hopuWarmGray,
                            fontSize = 11.5.sp,
                            lineHeight = 17.sp
                        )
                    }
                }

                // weight(1f) gives the scrolling middle all the height left between the header
                // card and the bottom bar.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 13.dp)
                        .padding(bottom = 12.dp)
                ) {
                    val skipped = dto.skipped
                    if (dto.isRejected) {
                        FollowupRejectedBanner(dto)
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                    // The skip reason shows only for an item that has no draft, is neither done
                    // nor rejected, and carries a non-empty reason.
                    if (dto.isNoDraft && !dto.isDone && !dto.isRejected && skipped != null &&
                        skipped.reason.isNotEmpty()
                    ) {
                        FollowupSkippedReasonBar(skipped.reason)
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                    FollowupSection("客户情况") {
                        FollowupCustomerSituation(dto, FollowupDetailShowRecordsAction(showRecords))
                    }
                    if (dto.internal) {
                        Spacer(modifier = Modifier.height(10.dp))
                        FollowupSection("这件事要提醒我们自己人") {
                            FollowupInternalNote(dto)
                        }
                    }
                    // Requires internal to be false, so at most one of the internal and reminder
                    // sections appears.
                    if (dto.reminder && !dto.internal) {
                        Spacer(modifier = Modifier.height(10.dp))
                        FollowupSection("这次爽约") {
                            FollowupReminderNote(dto)
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    // An opportunity gets its own section. The check below then leaves out the
                    // last-visit section whenever an opportunity is present.
                    dto.opportunity?.let { opportunity ->
                        FollowupSection("机会") {
                            followupOpportunityContent(
                                opportunity,
                                loadingVisitAnalysis,
                                scope,
                                visitAnalysisError,
                                api,
                                itemId,
                                visitAnalysis,
                                showVisitAnalysis,
                            )
                        }
                    }
                    // The last visit shows only when the item is neither a reminder nor has an
                    // opportunity.
                    if (!dto.reminder && dto.opportunity == null) {
                        FollowupSection("上次就诊") {
                            FollowupLastVisit(dto, skipped)
                        }
                    }
                    if (!dto.isNoDraft) {
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                    if (!dto.isNoDraft) {
                        // Picks the draft section's title; the first matching case wins, with
                        // phone references using the server's own title. For done, rejected,
                        // bundle and editable items, sendTargetLabel is added after " · " only
                        // when it is non-empty. Example: a done item with an empty label gets just
                        // the first phrase.
                        val draftTitle = when {
                            dto.isPhoneReference -> dto.draftTitle
                            dto.reminder -> "怎么跟"
                            dto.isDone -> listOf("当时发出去的话", dto.sendTargetLabel)
                                .filter { it.isNotEmpty() }
                                .joinToString(" · ")
                            dto.isRejected -> listOf("没发出去的那段话", dto.sendTargetLabel)
                                .filter { it.isNotEmpty() }
                                .joinToString(" · ")
                            dto.isBundleFollower -> listOf("发给患者的话", dto.sendTargetLabel)
                                .filter { it.isNotEmpty() }
                                .joinToString(" · ")
                            else -> listOf("发给患者的话（可以改）", dto.sendTargetLabel)
                                .filter { it.isNotEmpty() }
                                .joinToString(" · ")
                        }
                        FollowupSection(
                            draftTitle,
                            {
                                // FollowupDraftCopyButton draws nothing when the message is empty
                                // or the item has no draft, so the trailing slot can be empty.
                                FollowupDraftCopyButton(dto, clipboard, message) { notice = it }
                            }
                        ) {
                            FollowupDraftBody(
                                dto = dto,
                                editing = editing,
                                message = message,
                                onMessageChange = { message = it },
                                onEditingChange = { editing = it },
                                onReject = { showReject = true }
                            )
                        }
                    }
                    // Only care items show recent contacts. The lambda pages through
                    // api.followupRecentContacts with the offset and limit the card supplies.
                    if (dto.isCare) {
                        Spacer(modifier = Modifier.height(10.dp))
                        FollowupRecentContactsCard(
                            dto.recentContacts,
                            dto.itemId,
                            dto.recentContactsTotal,
                            dto.recentContactsSnapshot
                        ) { offset, limit ->
                            api.followupRecentContacts(dto.itemId, offset, limit)
                        }
                    }
                }

                // The bottom bar is outside the scroll area and stays visible. Its content depends
                // on whether the item is rejected, still open, or done.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(hopuCard)
                        .testTag("followupPlan.detail.bottomBar")
                        .padding(horizontal = 14.dp)
                        .padding(top = 10.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    if (dto.isRejected) {
                        Text(
                            "这一条点了「不该发」，已经收掉：不算跟完，也不算漏跟",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp)
                                .testTag("followupPlan.detail.rejectedFooter"),
                            color = hopuWarmGray,
                            fontSize = 11.5.sp,
                            textAlign = TextAlign.Center
                        )
                    } else if (!dto.isDone) {
                        // True when the item needs hand-written text or the draft is still being
                        // written, and the message is blank.
                        val waitingForHandwrite = (dto.needsHandwrite || dto.isDraftWriting) && message.isBlank()
                        // && binds tighter than ||, so expired blocks every channel while the
                        // other conditions only block "wecom". Example: tooEarlyToSend with
                        // channel "phone" leaves the button enabled; with "wecom" it is disabled.
                        val blocked = dto.expired || channel == "wecom" && (
                            sending || dto.awaitingWeComSend || dto.tooEarlyToSend || dto.withdrawn ||
                                waitingForHandwrite || dto.waitsForBundleHead
                            )
                        // Follows the same precedence as the blocking rule, and the wecom-only
                        // states win over the no-draft label. Example: wecom, withdrawn and no
                        // draft all at once give the withdrawn label.
                        val primaryLabel = when {
                            dto.expired -> "已过期"
                            channel == "wecom" && dto.withdrawn -> "已撤下"
                            channel == "wecom" && dto.waitsForBundleHead -> "随上一条一起发"
                            channel == "wecom" && dto.tooEarlyToSend -> "还没到日子"
                            channel == "wecom" && dto.awaitingWeComSend -> "群发已建好"
                            dto.isNoDraft || dto.isManualContact -> noDraftActionLabel(channel)
                            channel == "wecom" -> dto.weComSendLabel
                            else -> primaryActionLabel(channel)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                            FollowupBarButton(
                                primaryLabel,
                                true,
                                Modifier.weight(1f).testTag("followupPlan.detail.primary"),
                                !blocked
                            ) {
                                // The action gets setter lambdas instead of the state itself, so
                                // code outside this composable can update sending, editing, the
                                // notice and the reject flag here.
                                followupPrimaryAction(
                                    dto = dto,
                                    scope = scope,
                                    context = context,
                                    clipboard = clipboard,
                                    channel = channel,
                                    api = api,
                                    itemId = itemId,
                                    message = message,
                                    baseMessage = baseMessage,
                                    onRefresh = onRefresh,
                                    setNotice = { notice = it },
                                    setSending = { sending = it },
                                    setEditing = { editing = it },
                                    openReject = { showReject = true }
                                )
                            }
                            // The feedback button is disabled for expired items and for items that
                            // are not yet due.
                            FollowupBarButton(
                                "填写反馈",
                                false,
                                Modifier.width(110.dp),
                                !dto.expired && !dto.isTooEarly
                            ) { showFeedback = true }
                        }
                    } else {
                        // Done items offer reopening instead. A successful reopen passes the toast
                        // text up through onChanged; a failure shows its message as a notice.
                        Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                            FollowupBarButton(
                                "重新打开这一轮",
                                false,
                                Modifier.weight(1f),
                                !dto.expired
                            ) {
                                scope.launch {
                                    runCatching { api.reopenFollowupItem(itemId) }
                                        .onSuccess { onChanged(it.toastText) }
                                        .onFailure { notice = it.message }
                                }
                            }
                            // The extra feedback button appears only for auto-completed items and
                            // is always enabled.
                            if (dto.isAutoCompleted) {
                                FollowupBarButton(
                                    "补一条反馈",
                                    false,
                                    Modifier.width(110.dp).testTag("followupPlan.detail.addFeedback")
                                ) { showFeedback = true }
                            }
                        }
                    }
                    // Rejected items get the fixed footer above instead of a footnote. An empty
                    // footnote, such as the one for reminders, draws nothing.
                    if (!dto.isRejected) {
                        val footnote = followupDetailFootnote(dto, channel)
                        if (footnote.isNotEmpty()) {
                            Text(
                                footnote,
                                modifier = Modifier.fillMaxWidth().testTag("followupPlan.detail.footnote"),
                                color = hopuWarmGray,
                                fontSize = 11.sp,
                                textAlign = TextAlign.Center,
                                lineHeight = 16.sp
                            )
                        }
                    }
                }
                }

                // The toast is lifted 110 dp from the bottom so it floats above the bottom bar
                // rather than covering its buttons.
                notice?.let { text ->
                    Text(
                        text,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(horizontal = 20.dp)
                            .padding(bottom = 110.dp)
                            .clip(CircleShape)
                            .background(hopuInk.copy(alpha = 0.88f))
                            .testTag("followupPlan.detail.toast")
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        color = Color.White,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }

    // Child sheets are composed outside the scaffold; each is its own ModalBottomSheet. A finished
    // feedback submit closes the feedback sheet and reports upward; this sheet starts no reload of
    // its own here.
    if (showFeedback) {
        FollowupFeedbackSheet(
            api = api,
            itemId = itemId,
            onDismiss = { showFeedback = false },
            onDone = { text ->
                showFeedback = false
                onChanged(text)
            }
        )
    }

    // The reject sheet needs a loaded DTO, so while detail is null it stays hidden even if the
    // flag is set.
    if (showReject) {
        detail?.let { dto ->
            FollowupRejectSheet(
                api = api,
                dto = dto,
                onDismiss = { showReject = false },
                onChanged = { text ->
                    showReject = false
                    onChanged(text)
                }
            )
        }
    }

    // Records are looked up by the loaded item's patientId, so this sheet also waits for the
    // detail.
    if (showRecords.value) {
        detail?.let { dto ->
            FollowupRecordsSheet(
                api = api,
                patientId = dto.patientId,
                onDismiss = { showRecords.value = false }
            )
        }
    }

    // The cached analysis, which may be null, is handed over as preloaded. Unlike the records and
    // reject sheets, this one does not wait for the detail to load.
    if (showVisitAnalysis.value) {
        FollowupVisitAnalysisSheet(
            api = api,
            itemId = itemId,
            preloaded = visitAnalysis.value,
            onDismiss = { showVisitAnalysis.value = false }
        )
    }
}

/**
 * Each of these wrappers only reads or writes .value of the MutableState it is given; none adds
 * any other logic.
 */
private fun readDetail(state: MutableState<HopuFollowupItemDetailDTO?>): HopuFollowupItemDetailDTO? = state.value
internal fun readNote(state: MutableState<String>): String = state.value
internal fun readDraft(state: MutableState<String>): String = state.value
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isSaving(state: MutableState<Boolean>): Boolean = state.value
internal fun setSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value
internal fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAnalysis(state: MutableState<HopuFollowupVisitAnalysisDTO?>): HopuFollowupVisitAnalysisDTO? = state.value
internal fun isEditing(state: MutableState<Boolean>): Boolean = state.value
internal fun setEditing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readSummary(state: MutableState<String>): String = state.value
private fun readError(state: MutableState<String>): String = state.value
private fun readBaseline(state: MutableState<String>): String = state.value
internal fun isDirty(state: MutableState<Boolean>): Boolean = state.value
internal fun setDirty(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isOpen(state: MutableState<Boolean>): Boolean = state.value
internal fun setOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readHint(state: MutableState<String>): String = state.value
internal fun isLoaded(state: MutableState<Boolean>): Boolean = state.value
internal fun setLoaded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// The note is only replaced when forced or when the user has not changed it from the last loaded message.
private fun applyDetail(
    note: MutableState<String>,
    baseline: MutableState<String>,
    dirty: MutableState<Boolean>,
    detail: MutableState<HopuFollowupItemDetailDTO?>,
    dto: HopuFollowupItemDetailDTO,
    force: Boolean,
) {
    // Example: baseline "Hi" and note "Hi" means the note is replaced and dirty is cleared. A note
    // edited to "Hi there" is kept unless force is set. An empty note counts as untouched.
    if (force || (note.value.isEmpty() || note.value == baseline.value)) {
        note.value = dto.message
        dirty.value = false
    }
    // The baseline moves to the server text even when the note is kept, so later reloads compare
    // against the newest message.
    baseline.value = dto.message
    detail.value = dto
}

/**
 * Loads the item and hands it to applyDetail; a failure leaves every state untouched. This path
 * copies dto.message, not draftMessage.
 */
internal suspend fun reloadDetail(
    client: HopuApiClient,
    itemId: String,
    note: MutableState<String>,
    baseline: MutableState<String>,
    dirty: MutableState<Boolean>,
    detail: MutableState<HopuFollowupItemDetailDTO?>,
    force: Boolean = false,
) {
    runCatching { client.followupItem(itemId) }.onSuccess { applyDetail(note, baseline, dirty, detail, it, force) }
}

/**
 * The shared inset look: full width, rounded, filled, with inner padding and no border, unlike the
 * note field, which adds a hairline.
 */
internal fun Modifier.followupInsetBox(): Modifier =
    fillMaxWidth()
        .clip(RoundedCornerShape(9.dp))
        .background(hopuFollowupInset)
        .padding(horizontal = 12.dp, vertical = 10.dp)

/**
 * A card with a title row and content below it. The title takes weight(1f), so the optional
 * trailing slot hugs the end of the row.
 */
@Composable
private fun FollowupSection(title: String, trailing: @Composable (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(hopuCard)
            .border(1.dp, hopuFollowupHairline, RoundedCornerShape(13.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = hopuWarmGray, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
            trailing?.invoke()
        }
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/**
 * A disabled button gets no clickable modifier at all, and its test tag ends in ".disabled", so
 * tests can check both the title and the state from the tag. Primary buttons have no border.
 */
@Composable
private fun FollowupBarButton(
    title: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val borderShape = RoundedCornerShape(11.dp)
    val bg = when {
        !enabled -> hopuFollowupInset
        primary -> hopuPrimary
        else -> hopuCard
    }
    val fg = when {
        !enabled -> hopuWarmGray
        primary -> Color.White
        else -> hopuWarmGrayDeep
    }
    Box(
        modifier = modifier
            .clip(borderShape)
            .background(bg)
            .then(if (primary) Modifier else Modifier.border(1.dp, hopuFollowupHairline, borderShape))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .testTag("followupPlan.action.$title${if (enabled) "" else ".disabled"}")
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = fg,
            fontSize = 15.sp,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

// The order of the checks decides which hint wins when several states apply.
fun followupDetailFootnote(detail: HopuFollowupItemDetailDTO, channel: String): String = when {
    detail.expired -> "这一轮已经过了跟进期限，不再跟了。"
    // A withdrawn item that is already done skips this line and falls through to the done texts
    // below.
    detail.withdrawn && !detail.isDone ->
        "平台抽查撤下了这一稿，这一条不再发。"
    detail.isAutoCompleted ->
        "已经算跟完了，不填也不欠账。患者说了什么，可以补一条。"
    detail.isDone -> "这一轮已经跟完了。填错了可以重新打开改一次。"
    detail.waitsForBundleHead -> detail.sendHint
    // isTooEarly is checked before tooEarlyToSend, so when both are true the hint that also
    // mentions feedback wins.
    detail.isTooEarly -> "${detail.dueText}才到跟的日子，到期当天才能发、也才能填反馈。"
    detail.tooEarlyToSend -> "${detail.dueText}才到跟的日子，到期当天才能发——提前发出去，患者收到的是一条对不上自己情况的消息。"
    detail.awaitingWeComSend ->
        "群发任务已建好，还没发出去——去企业微信「客户群发」点一次发送。"
    // The hand-writing hint applies only on "wecom"; other channels fall through to the later
    // cases.
    detail.needsHandwrite && channel == "wecom" -> "AI 稿没写出来：在上面写好要发的话，再点发送。"
    // Reminders return an empty string, and the detail sheet then draws no footnote.
    detail.reminder -> ""
    detail.isNoDraft -> "这一条不写稿，打电话或微信直接联系患者。"
    detail.channelGroup == "wecom" ->
        "发送 = 在企微建一条群发任务，你再去企微点一下发送。有服务群的自动发到群里。"
    else -> "打电话或微信直接联系患者。"
}

/**
 * The value is kept to one line with no wrapping, so numbers stay whole inside the narrow
 * equal-width columns of the customer row.
 */
@Composable
internal fun FollowupStat(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.testTag("followupPlan.detail.stat.$label"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = hopuInk, fontSize = 15.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
        Text(label, color = hopuWarmGray, fontSize = 10.5.sp)
    }
}

/**
 * Picks the chip text: the reason title first, then the type name (or a generic word) when there
 * is no project, otherwise the project and round. Example: project "X", round 2 gives "X · 第 2 次".
 */
fun followupDetailTitleChip(detail: HopuFollowupItemDetailDTO): String = when {
    detail.reasonTitle.isNotEmpty() -> detail.reasonTitle
    detail.projectName.isEmpty() -> detail.typeName.ifEmpty { "跟进" }
    else -> "${detail.projectName} · 第 ${detail.round} 次"
}

/**
 * Collects only the non-empty parts, and adds the contact count only when attempt is above 1.
 * Example: doctor "D", no visit date, no round label and attempt 1 gives just "D".
 */
fun followupDetailSubtitle(detail: HopuFollowupItemDetailDTO): String {
    val parts = mutableListOf<String>()
    if (detail.visitDate.isNotEmpty()) parts.add("${followupFullDay(detail.visitDate)} 到诊")
    if (detail.doctorName.isNotEmpty()) parts.add(detail.doctorName)
    if (detail.roundLabel.isNotEmpty()) parts.add(detail.roundLabel)
    if (detail.attempt > 1) parts.add("已联系 ${detail.attempt} 次")
    return parts.joinToString(" · ")
}

/**
 * The reject banner: a marker plus who rejected it, the minute when rejectedAt is set, then the
 * label and the quoted note, each only when non-empty.
 */
@Composable
fun FollowupRejectedBanner(current: HopuFollowupItemDetailDTO) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(hopuFollowupTierRed.copy(alpha = 0.06f))
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("followupPlan.detail.rejectedBanner"),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val who = listOf("不该发", current.rejectedBy).filter { it.isNotEmpty() }.joinToString(" · ")
            Text(who, color = hopuFollowupTierRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            if (current.rejectedAt.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                Text(
                    followupRejectedMinute(current.rejectedAt),
                    color = hopuFollowupTierRed.copy(alpha = 0.75f),
                    fontSize = 12.sp,
                )
            }
        }
        if (current.rejectLabel.isNotEmpty()) {
            Text(current.rejectLabel, color = hopuFollowupTierRed, fontSize = 12.sp)
        }
        if (current.rejectNote.isNotEmpty()) {
            Text("「${current.rejectNote}」", color = hopuWarmGrayDeep, fontSize = 12.sp)
        }
    }
}

/**
 * A note for an item sent together with another one. sent switches the second line between its
 * already-sent and will-be-sent wording.
 */
@Composable
fun FollowupBundleFollowerNote(note: String, sent: Boolean = false) {
    Column(
        modifier = Modifier.followupInsetBox().testTag("followupPlan.detail.bundleFollower"),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(note, color = hopuInk, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Text(
            if (sent) "跟着那一条一起发的" else "发那一条就行，这张卡会跟着一起记已发",
            color = hopuWarmGray,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}

// ── Small pieces the sheets share ──

/** The draft the item carries: the care draft's text, else the stored message; null when neither. */
val HopuFollowupItemDetailDTO.draftMessage: String?
    get() = draft?.content?.takeIf { it.isNotEmpty() } ?: message.takeIf { it.isNotEmpty() }

/**
 * Joins the non-empty values with " · ". Example: gender empty and age "30" gives "30"; both empty
 * gives "".
 */
fun followupGenderAge(gender: String, age: String): String =
    listOf(gender, age).filter { it.isNotEmpty() }.joinToString(" · ")

/** "2025-05-03" → "5月3日"; anything else unchanged. */
fun followupFullDay(date: String): String =
    runCatching { LocalDate.parse(date.take(10)).let { "${it.monthValue}月${it.dayOfMonth}日" } }.getOrDefault(date)

/**
 * Maps a tier name to its colour. An unknown tier gives null, and followupTierSoft passes that
 * null on.
 */
fun followupTierColor(tier: String): Color? = when (tier) {
    "red" -> hopuFollowupTierRed
    "yellow" -> hopuFollowupTierYellow
    "green" -> hopuPrimary
    else -> null
}
fun followupTierInk(tier: String): Color? = followupTierColor(tier)
/**
 * The soft variant is the tier colour at 8% alpha.
 */
fun followupTierSoft(tier: String): Color? = followupTierColor(tier)?.copy(alpha = 0.08f)

/**
 * Draws a 1 dp dashed rounded outline behind the content, with 4 dp dashes and 3 dp gaps. The
 * stroke is centred on the bounds' edge, so when a clip is applied earlier only its inner half is
 * visible.
 */
fun Modifier.dashedBorder(radius: Dp, color: Color = hopuWarmGray.copy(alpha = 0.7f)): Modifier = drawBehind {
    drawRoundRect(
        color = color,
        style = Stroke(
            width = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
        ),
        cornerRadius = CornerRadius(radius.toPx()),
    )
}

/**
 * A full-width 1 dp hairline drawn as a filled Box.
 */
@Composable
fun FollowupDivider(modifier: Modifier = Modifier) =
    Box(modifier.fillMaxWidth().height(1.dp).background(hopuFollowupHairline))

/**
 * A small label; urgent switches its text and tinted background from warm gray to red.
 */
@Composable
fun FollowupTag(text: String, urgent: Boolean = false) {
    val ink = if (urgent) hopuFollowupTierRed else hopuWarmGrayDeep
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(ink.copy(alpha = 0.08f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = ink,
        fontSize = 11.sp,
    )
}

/**
 * Calls FollowupDetailTagsContent(dto) and immediately invokes the composable it returns, inside
 * the caller's FlowRowCompat.
 */
@Composable
fun FollowupDetailTags(dto: HopuFollowupItemDetailDTO) = FollowupDetailTagsContent(dto)()

/**
 * Uses the same spacing between items in a row and between wrapped rows.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowCompat(spacing: Dp, content: @Composable () -> Unit) =
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) { content() }

/**
 * A public entry point that forwards all arguments to the private FollowupBarButton.
 */
@Composable
fun FollowupButton(
    title: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) =
    FollowupBarButton(title, primary, modifier, enabled, onClick)

/**
 * A feedback option chip: never dashed, always enabled, with the alert style for options in stop
 * groups. Its test tag is built from the title, so two options with the same label share a tag.
 */
@Composable
fun FeedbackChip(title: String, selected: Boolean, destructive: Boolean, onClick: () -> Unit) =
    FollowupChoiceChip(
        title,
        dashed = false,
        alert = destructive,
        selected = selected,
        enabled = true,
        tag = "followupPlan.feedback.option.$title",
        onClick = onClick,
    )

/**
 * A controlled segmented control: every option takes equal width, the caller owns the selection,
 * and tapping an already selected key still calls onChannelSelected.
 */
@Composable
fun FollowupSegmented(
    options: List<Pair<String, String>>,
    selected: String,
    onChannelSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    testPrefix: String = "followupPlan.segment.",
) {
    Row(modifier.clip(RoundedCornerShape(9.dp)).background(hopuFollowupInset).padding(3.dp)) {
        options.forEach { (key, label) ->
            val on = key == selected
            Text(
                label,
                Modifier.weight(1f).clip(RoundedCornerShape(7.dp)).background(if (on) hopuCard else Color.Transparent)
                    .clickable { onChannelSelected(key) }.testTag("$testPrefix$key").padding(vertical = 6.dp),
                color = if (on) hopuInk else hopuWarmGray, fontSize = 12.5.sp, textAlign = TextAlign.Center,
                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

/**
 * Shows the skip reason in the shared inset box.
 */
@Composable
fun FollowupSkippedReasonBar(reason: String) =
    Text(
        "这次不联系：$reason",
        Modifier.followupInsetBox().testTag("followupPlan.detail.skipped"),
        color = hopuWarmGrayDeep,
        fontSize = 12.5.sp,
    )

/**
 * Three equal stat columns from the patient summary, followed by a link that opens the records
 * sheet through onOpenRecords.
 */
@Composable
fun FollowupCustomerSituation(dto: HopuFollowupItemDetailDTO, onOpenRecords: () -> Unit) {
    val s = dto.patientSummary
    Row(Modifier.fillMaxWidth()) {
        FollowupStat("${s.totalPlans}", "跟进计划", Modifier.weight(1f))
        FollowupStat("${s.contactedCount}", "已跟", Modifier.weight(1f))
        FollowupStat("${s.activePlans}", "在跟", Modifier.weight(1f))
    }
    Spacer(Modifier.height(8.dp))
    Text(
        s.recordsEntryLine + " ›",
        Modifier.clickable(onClick = onOpenRecords).testTag("followupPlan.detail.records"),
        color = hopuPrimary,
        fontSize = 12.5.sp,
    )
}

/**
 * Shows the item's message, or the subtitle when the message is empty.
 */
@Composable
fun FollowupInternalNote(dto: HopuFollowupItemDetailDTO) =
    Text(dto.message.ifEmpty { dto.subtitle }, color = hopuInk, fontSize = 13.sp, lineHeight = 19.sp)

/**
 * Joins the due text and subtitle. When both are empty it shows a fixed fallback line.
 */
@Composable
fun FollowupReminderNote(dto: HopuFollowupItemDetailDTO) =
    Text(
        listOf(dto.dueText, dto.subtitle).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "患者这次没来，跟一下改约" },
        color = hopuInk,
        fontSize = 13.sp,
    )

/**
 * Shows the visit subtitle or a no-records line, then the treatments, then one bullet line for
 * each evidence entry when a skipped basis is present.
 */
@Composable
fun FollowupLastVisit(dto: HopuFollowupItemDetailDTO, skipped: HopuFollowupSkippedBasisDTO?) {
    Text(followupDetailSubtitle(dto).ifEmpty { "没有就诊记录" }, color = hopuInk, fontSize = 13.sp)
    if (dto.treatments.isNotEmpty()) Text(
        "做了：" + dto.treatments.joinToString("、"),
        color = hopuWarmGrayDeep,
        fontSize = 12.5.sp,
    )
    skipped?.evidence?.forEach { Text("· $it", color = hopuWarmGray, fontSize = 12.sp) }
}

@Composable
fun FollowupDraftCopyButton(
    dto: HopuFollowupItemDetailDTO,
    clipboard: ClipboardManager,
    message: String,
    setNotice: (String) -> Unit,
) {
    // Returns early without emitting anything, which leaves the section's trailing slot empty.
    if (message.isEmpty() || dto.isNoDraft) return
    Text(
        "复制",
        Modifier
            .clip(CircleShape)
            .clickable {
                // Copies the message currently shown, including unsaved edits, not the server's
                // draft.
                clipboard.setText(AnnotatedString(message))
                setNotice("文案已复制")
            }
            .testTag("followupPlan.detail.copy")
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = hopuPrimary,
        fontSize = 12.sp,
    )
}

@Composable
fun FollowupDraftBody(
    dto: HopuFollowupItemDetailDTO,
    editing: Boolean,
    message: String,
    onMessageChange: (String) -> Unit,
    onEditingChange: (Boolean) -> Unit,
    onReject: () -> Unit,
) {
    // The first match wins: bundle followers always show the bundle note. The writing placeholder
    // shows only while the message is empty, so text that is already typed or loaded is kept on
    // screen. After that come the editor and then the read-only text.
    when {
        dto.isBundleFollower -> FollowupBundleFollowerNote(dto.bundleNote, dto.sentAt.isNotEmpty())
        dto.isDraftWriting && message.isEmpty() -> Text(
            "AI 在写稿，写好了自动换上…",
            Modifier.testTag("followupPlan.detail.draftPending"),
            color = hopuWarmGray,
            fontSize = 13.sp,
        )
        editing -> BasicTextField(
            value = message,
            onValueChange = onMessageChange,
            modifier = Modifier.followupInsetBox().testTag("followupPlan.detail.editor"),
            textStyle = TextStyle(color = hopuInk, fontSize = 13.5.sp, lineHeight = 20.sp),
            cursorBrush = SolidColor(hopuPrimary),
        )
        else -> Text(
            message.ifEmpty { "还没有文案" },
            Modifier.testTag("followupPlan.detail.draft"),
            color = if (message.isEmpty()) hopuWarmGray else hopuInk,
            fontSize = 13.5.sp,
            lineHeight = 20.sp,
        )
    }
    dto.draft?.gateSummary?.takeIf { it.isNotEmpty() }?.let {
        Text(it, color = hopuWarmGray, fontSize = 11.sp, lineHeight = 16.sp)
    }
    // The edit and reject links show when the DTO allows acting on the draft, or when the item is
    // open, not rejected and not yet sent.
    if (dto.canActOnDraft || (!dto.isDone && !dto.isRejected && dto.sentAt.isEmpty())) {
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The same link enters and leaves edit mode. Leaving only flips the flag; the edited
            // text stays in the parent's message state.
            Text(
                if (editing) "改好了" else "改一改",
                Modifier.clickable { onEditingChange(!editing) }.testTag("followupPlan.detail.edit"),
                color = hopuPrimary,
                fontSize = 12.5.sp,
            )
            Text(
                "不该发",
                Modifier.clickable(onClick = onReject).testTag("followupPlan.detail.reject"),
                color = Alert,
                fontSize = 12.5.sp,
            )
        }
    }
}

/**
 * A list of recent contacts with a link that loads older rows a page at a time through
 * load(offset, limit).
 */
@Composable
fun FollowupRecentContactsCard(
    contacts: List<HopuFollowupRecentContactDTO>,
    itemId: String,
    total: Int?,
    snapshot: String,
    load: suspend (Int, Int) -> HopuFollowupRecentContactPageDTO,
) {
    // Keyed on itemId, so a new item resets the rows. remember ignores later changes to contacts
    // for the same itemId.
    var rows by remember(itemId) { mutableStateOf(contacts) }
    // When total is null, contacts.size is used in its place, which means no more rows. Example:
    // total 12 with 5 rows gives true.
    var more by remember(itemId) { mutableStateOf((total ?: contacts.size) > contacts.size) }
    var loadingMore by remember(itemId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    FollowupSection(listOf("最近联系", snapshot).filter { it.isNotEmpty() }.joinToString(" · ")) {
        if (rows.isEmpty()) Text("最近没有联系过", color = hopuWarmGray, fontSize = 12.5.sp)
        rows.forEach { row ->
            Text(
                "${followupFullDay(row.date.ifEmpty { row.contactedAt })} ${row.who}：${row.line}",
                Modifier.testTag("followupPlan.detail.contact.${row.id}"),
                color = hopuInk,
                fontSize = 12.5.sp,
            )
        }
        // loadingMore drops taps while a page is loading. The offset is the current row count and
        // the page size is 10. Example: 5 rows gives load(5, 10), and hasMore from the reply
        // decides whether the link stays. A failure keeps the rows and only clears loadingMore.
        if (more) Text("再看更早的", Modifier.clickable {
            if (!loadingMore) {
                loadingMore = true
                scope.launch {
                    runCatching { load(rows.size, 10) }.onSuccess { rows = rows + it.items; more = it.hasMore }
                    loadingMore = false
                }
            }
        }.testTag("followupPlan.detail.contacts.more"), color = hopuPrimary, fontSize = 12.5.sp)
    }
}

// State accessors the lowered actions go through.
internal fun setFollowupDetailNotice(state: MutableState<String>, value: String) { state.value = value }
/**
 * Plain wrappers that read or set .value of the MutableState they are given.
 */
internal fun followupDetailChannel(state: MutableState<String>): String = state.value
internal fun followupDetailSending(state: MutableState<Boolean>): Boolean = state.value
internal fun setFollowupDetailSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun followupDetailMessage(state: MutableState<String>): String = state.value
internal fun setFollowupDetailShowFeedback(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setFollowupEditing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setFollowupMessage(state: MutableState<String>, value: String) { state.value = value }
internal fun setFollowupShowReject(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setFollowupFeedbackChannel(state: MutableState<String>, value: String) { state.value = value }
internal fun setRefreshing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setDetailItemId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setFeedbackItemId(state: MutableState<String?>, value: String?) { state.value = value }

/** Reloads the item; the text being edited is kept unless [notify] (after a send) resets it to the server's. */
internal suspend fun followupDetailReload(
    api: HopuApiClient, itemId: String, message: MutableState<String>, baseMessage: MutableState<String>,
    editing: MutableState<Boolean>, detail: MutableState<HopuFollowupItemDetailDTO?>, notify: Boolean = false,
) {
    // On success the detail is always replaced. The message, base message and editing flag are
    // reset to the server draft only when the user isn't editing or notify is set. A failure
    // changes nothing.
    runCatching { api.followupItem(itemId) }.onSuccess { dto ->
        detail.value = dto
        if (!editing.value || notify) {
            message.value = dto.draftMessage.orEmpty()
            baseMessage.value = dto.draftMessage.orEmpty()
            editing.value = false
        }
    }
}
