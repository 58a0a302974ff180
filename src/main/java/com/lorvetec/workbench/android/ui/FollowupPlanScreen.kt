/*
 * Shows one day's follow-up board with channel, status, type and keyword filters, a list of
 * patient cards, an echo-check card and entry points to detail, feedback and batch-send sheets.
 * followupPlanScreenLoad loads the board against shared state, numbering each load in loadSeq so
 * only the newest one writes the board, error and loading flag. A LaunchedEffect keyed on the date
 * and every filter loads on each change. Refresh, retry and the sheets' completion callbacks
 * launch action objects built from the same state in the screen's coroutine scope. Completion
 * messages go to toast, which clears itself after 3.2 seconds unless replaced.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupBoardDTO
import com.lorvetec.workbench.android.api.HopuFollowupBoardItemDTO
import com.lorvetec.workbench.android.api.HopuFollowupEchoCheckDTO
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The day's follow-up board: date, channel/status/type/keyword filters, cards, echo check, batch send. */
@Composable
fun FollowupPlanScreen(api: HopuApiClient) {
    val scope = rememberCoroutineScope()
    val date = remember { mutableStateOf(LocalDate.now()) }
    // Derived on every composition and used as an effect key, so stepping the date changes it and
    // triggers a new load.
    val dateKey = date.value.toString()
    // Incremented at the start of each load; a response is only applied while its number is still
    // the latest.
    val loadSeq = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val channel = remember { mutableStateOf("all") }
    val status = remember { mutableStateOf("all") }
    val typeKey = remember { mutableStateOf("all") }
    val keyword = remember { mutableStateOf("") }
    val board = remember { mutableStateOf<HopuFollowupBoardDTO?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val detailItemId = remember { mutableStateOf<String?>(null) }
    val feedbackItemId = remember { mutableStateOf<String?>(null) }
    val showBatch = remember { mutableStateOf(false) }
    // Built anew on each composition, so it always captures the current dateKey.
    val reload: () -> Unit = {
        scope.launch {
            FollowupPlanScreenReloadAction(
                loadSeq,
                loading,
                api,
                dateKey,
                channel,
                status,
                typeKey,
                keyword,
                board,
                errorText,
                toast,
            )(this)
        }
    }
    // Shared completion handler: it shows the message, then reloads so the board reflects the
    // change.
    val changed: (String) -> Unit = { text -> toast.value = text; reload() }

    // A key change cancels the running effect and starts a new one, so typing loads once per
    // keystroke while the earlier requests are cancelled.
    LaunchedEffect(dateKey, channel.value, status.value, typeKey.value, keyword.value) {
        FollowupPlanLoadEffect1(
            loadSeq,
            loading,
            api,
            dateKey,
            channel,
            status,
            typeKey,
            keyword,
            board,
            errorText,
            toast,
        )(this)
    }
    // Keyed on the text, so a different message restarts the 3,200 ms timer; the check skips
    // clearing if the toast has changed in the meantime.
    toast.value?.let { text -> LaunchedEffect(text) { delay(3_200); if (toast.value == text) toast.value = null } }

    Box(Modifier.fillMaxSize().background(hopuFollowupBackground).testTag("followupPlan.screen")) {
        Column(Modifier.fillMaxSize()) {
            // refreshing is raised before the launch and handed to the refresh action along with
            // the load state.
            FollowupDateToolbar(date.value, onDate = { date.value = it }, onRefresh = {
                refreshing.value = true
                scope.launch {
                    FollowupPlanScreenRefreshAction(
                        loadSeq,
                        loading,
                        api,
                        dateKey,
                        channel,
                        status,
                        typeKey,
                        keyword,
                        board,
                        errorText,
                        toast,
                        refreshing,
                    )(this)
                }
            })
            val current = board.value
            Column(Modifier.padding(horizontal = 13.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The type picker appears only once a board has loaded and that board allows
                    // switching types.
                    if (current != null && current.canSwitchType) FollowupTypePicker(current, typeKey.value) {
                        typeKey.value = it
                    }
                    // Each edit writes keyword, which is an effect key, so no separate reload is
                    // needed; the placeholder is drawn only while the field is empty, and inner()
                    // always draws the text and cursor.
                    BasicTextField(
                        keyword.value, { keyword.value = it },
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(9.dp))
                            .background(hopuCard)
                            .border(1.dp, hopuFollowupHairline, RoundedCornerShape(9.dp))
                            .testTag("followupPlan.search").padding(horizontal = 10.dp, vertical = 8.dp),
                        singleLine = true,
                        textStyle = TextStyle(color = hopuInk, fontSize = 13.sp),
                        cursorBrush = SolidColor(hopuPrimary),
                        decorationBox = { inner ->
                            if (keyword.value.isEmpty()) Text("搜姓名、手机尾号、项目", color = hopuWarmGray, fontSize = 13.sp)
                            inner()
                        },
                    )
                }
                // Before the first board arrives, every count reads 0.
                val counts = current?.counts
                FollowupSegmented(
                    listOf(
                        "all" to "全部 ${counts?.all ?: 0}",
                        "wecom" to "企微 ${counts?.wecom ?: 0}",
                        "other" to "手动 ${counts?.other ?: 0}",
                    ),
                    channel.value, { channel.value = it }, Modifier.fillMaxWidth(), "followupPlan.channel.",
                )
                // The "all" status option shows no count.
                FollowupSegmented(
                    listOf(
                        "all" to "全部",
                        "pending" to "待跟 ${counts?.pending ?: 0}",
                        "done" to "已跟 ${counts?.done ?: 0}",
                        "overdue" to "逾期 ${counts?.overdue ?: 0}",
                        "rejected" to "收掉 ${counts?.rejected ?: 0}",
                    ),
                    status.value, { status.value = it }, Modifier.fillMaxWidth(), "followupPlan.status.",
                )
                // Offered only when the board supports batch sending and at least one item is
                // batch-sendable.
                if (current != null && current.supportsBatchSend && current.counts.batchSendable > 0) {
                    FollowupButton(
                        "批量建企微群发（${current.counts.batchSendable}）",
                        false,
                        Modifier.fillMaxWidth().testTag("followupPlan.batch.open"),
                    ) {
                        showBatch.value = true
                    }
                }
                // The error shows beside the previous board, if any, since a failed load does not
                // clear board.
                errorText.value?.let { msg ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            msg,
                            Modifier.weight(1f).testTag("followupPlan.error"),
                            color = hopuFollowupTierRed,
                            fontSize = 12.5.sp,
                        )
                        Text(
                            "重试",
                            Modifier.clickable(onClick = reload).testTag("followupPlan.retry").padding(6.dp),
                            color = hopuPrimary,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
            val items = current?.items.orEmpty()
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().testTag("followupPlan.list"),
                contentPadding = PaddingValues(13.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // The echo card is added only when it has rows, under a fixed key so it keeps its
                // state across reloads.
                current?.echoCheck?.takeIf { it.rows.isNotEmpty() }?.let { echo ->
                    item(key = "echo") { FollowupEchoCard(api, echo, onAnswered = changed) }
                }
                // A non-blank keyword is passed on as the searching flag.
                FollowupPlanLazyColumnContent(items, keyword.value.isNotBlank(), detailItemId, feedbackItemId)(this)
                // The empty message needs a loaded board with no items, and while a load is in
                // flight it says the list is loading rather than that the day is empty.
                if (current != null && items.isEmpty()) item(key = "empty") {
                    Text(
                        if (loading.value) "正在取…" else "这一天没有要跟的",
                        Modifier.fillMaxWidth().testTag("followupPlan.empty").padding(24.dp),
                        color = hopuWarmGray,
                        fontSize = 13.sp,
                    )
                }
            }
        }
        toast.value?.let {
            Text(
                it,
                Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(hopuInk.copy(alpha = 0.88f))
                    .testTag("followupPlan.toast")
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 13.sp,
            )
        }
    }

    // Each sheet is shown while its id or flag is set; completion closes it first, then shows the
    // message and reloads through changed.
    detailItemId.value?.let { id ->
        FollowupDetailSheet(
            api,
            id,
            onDismiss = { detailItemId.value = null },
            onRefresh = reload,
            onChanged = { text -> detailItemId.value = null; changed(text) },
        )
    }
    feedbackItemId.value?.let { id ->
        FollowupFeedbackSheet(
            api,
            id,
            onDismiss = { feedbackItemId.value = null },
            onDone = { text -> feedbackItemId.value = null; changed(text) },
        )
    }
    if (showBatch.value) {
        // The batch sheet gets the current date key and the selected type key.
        FollowupBatchSendSheet(
            api,
            dateKey,
            typeKey.value,
            onDismiss = { showBatch.value = false },
            onDone = { text -> showBatch.value = false; changed(text) },
        )
    }
}

/** Loads the board for the date and the filters as they stand; a later load wins over an earlier one. */
internal suspend fun followupPlanScreenLoad(
    loadSeqDelegate: MutableIntState,
    loadingDelegate: MutableState<Boolean>,
    api: HopuApiClient,
    dateKey: String,
    channelDelegate: MutableState<String>,
    statusDelegate: MutableState<String>,
    typeKeyDelegate: MutableState<String>,
    keywordDelegate: MutableState<String>,
    boardDelegate: MutableState<HopuFollowupBoardDTO?>,
    errorTextDelegate: MutableState<String?>,
    toastDelegate: MutableState<String?>,
    refresh: Boolean = false,
) {
    // Claiming the next number before the request means a load started later holds a larger value;
    // for example, load 5 finishing after load 6 started finds 6 and drops its result.
    val seq = loadSeqDelegate.intValue + 1
    loadSeqDelegate.intValue = seq
    loadingDelegate.value = true
    // The filters are read from their states when the request is made, not when the load was
    // scheduled.
    val result = runCatching {
        api.followupBoard(
            dateKey,
            channelDelegate.value,
            statusDelegate.value,
            typeKeyDelegate.value,
            keywordDelegate.value,
        )
    }
    // runCatching also catches cancellation; rethrowing it lets a cancelled coroutine end instead
    // of reporting an error.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    // A superseded load returns without touching board, error or loading, because the newer load
    // owns them and clears loading when it finishes.
    if (loadSeqDelegate.intValue != seq) return
    // On success the error is cleared, and only a load marked as a refresh shows 已刷新.
    result.onSuccess {
        boardDelegate.value = it
        errorTextDelegate.value = null
        if (refresh) toastDelegate.value = "已刷新"
    }
        .onFailure { errorTextDelegate.value = it.message ?: "跟进列表没取到" }
    // Runs after either outcome; on failure the previous board stays with the error beside it.
    loadingDelegate.value = false
}

/**
 * Moves the date one day back or forward per tap and labels it by month and day, adding 今天 when it
 * equals today's date at composition; the default onDate ignores taps.
 */
@Composable
fun FollowupDateToolbar(
    date: LocalDate,
    onDate: (LocalDate) -> Unit = FollowupDateToolbarIgnoreDate,
    onRefresh: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 13.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "‹",
            Modifier
                .clickable { onDate(date.minusDays(1)) }
                .testTag("followupPlan.date.prev")
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = hopuInk,
            fontSize = 18.sp,
        )
        Text(
            "${date.monthValue}月${date.dayOfMonth}日" + if (date == LocalDate.now()) " · 今天" else "",
            Modifier.weight(1f).testTag("followupPlan.date"),
            color = hopuInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
        Text(
            "›",
            Modifier
                .clickable { onDate(date.plusDays(1)) }
                .testTag("followupPlan.date.next")
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = hopuInk,
            fontSize = 18.sp,
        )
        // Refresh only calls onRefresh; the date is not changed.
        Text(
            "刷新",
            Modifier
                .clickable(onClick = onRefresh)
                .testTag("followupPlan.refresh")
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = hopuPrimary,
            fontSize = 13.sp,
        )
    }
}

@Composable
fun FollowupTypePicker(board: HopuFollowupBoardDTO, selected: String, onSelect: (String) -> Unit) {
    val open = remember { mutableStateOf(false) }
    Box {
        // "all" shows 全部类型; otherwise the option whose key matches is shown, falling back to
        // board.typeName when none does.
        val label = if (selected == "all") "全部类型" else board.typeOptions.firstOrNull { it.key == selected }?.name
            ?: board.typeName
        Text(
            "$label ▾",
            Modifier
                .clip(RoundedCornerShape(9.dp))
                .background(hopuCard)
                .clickable { open.value = true }
                .testTag("followupPlan.type")
                .padding(horizontal = 10.dp, vertical = 8.dp),
            color = hopuInk,
            fontSize = 13.sp,
        )
        // The menu lists an entry for all types first, then one entry per type option, each tagged
        // by its key.
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            DropdownMenuItem(
                text = { FollowupTypePickerTotalLabel(board) },
                onClick = FollowupTypePickerAllAction(onSelect, open),
                modifier = Modifier.testTag("followupPlan.type.all"),
            )
            board.typeOptions.forEach { row ->
                DropdownMenuItem(
                    text = { FollowupTypePickerRowLabel(row) },
                    onClick = FollowupTypePickerRowAction(onSelect, row, open),
                    modifier = Modifier.testTag("followupPlan.type.${row.key}"),
                )
            }
        }
    }
}

@Composable
fun FollowupCard(
    item: HopuFollowupBoardItemDTO,
    onDetail: () -> Unit,
    onFeedback: () -> Unit = FollowupCardEmptyAction,
    searching: Boolean,
) {
    // A blank draft is marked by a dashed outline drawn behind the card in place of the solid
    // border, and its label and hint replace the message preview.
    val blank = item.blankDraftLabel != null
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp)).background(hopuCard)
            .then(
                if (blank) Modifier.drawBehind(FollowupCardDashedBorder)
                    else Modifier.border(1.dp, hopuFollowupHairline, RoundedCornerShape(11.dp))
            )
            .clickable(onClick = onDetail)
                .testTag("followupPlan.card.${item.itemId}")
                .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(item.patientName, color = hopuInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The phone tail appears only while searching and only when there is one.
            if (searching && item.phoneTail.isNotEmpty()) Text(
                "尾号 ${item.phoneTail}",
                color = hopuWarmGray,
                fontSize = 11.sp,
            )
            FollowupTag(item.typeName)
            // A group target is labelled as a service group even if it is also WeCom.
            FollowupTag(if (item.isGroupTarget) "企微服务群" else if (item.isWeCom) "企微" else "手动联系")
            if (item.overdueDays > 0) FollowupTag("逾期 ${item.overdueDays} 天", urgent = true)
            Box(Modifier.weight(1f))
            // Order matters: rejected wins over done, done over awaiting WeCom send, and the due
            // text is the fallback; a done item with an empty feedback label shows 已跟.
            Text(
                when {
                    item.isRejected -> "不该发"
                    item.isDone -> item.feedbackLabel.ifEmpty { "已跟" }
                    item.awaitingWeComSend -> "已建群发"
                    else -> item.dueText
                },
                Modifier.testTag("followupPlan.card.${item.itemId}.status"),
                color = if (item.isRejected) hopuFollowupTierRed else hopuWarmGray,
                fontSize = 11.5.sp,
            )
        }
        item.reasonLine.takeIf { it.isNotEmpty() }?.let { Text(it, color = hopuWarmGrayDeep, fontSize = 12.5.sp) }
        val preview = item.blankDraftLabel?.let { "$it · ${item.blankDraftHint}" } ?: item.message
        // Nothing is shown when the chosen preview is empty; otherwise it is cut to at most two
        // lines.
        if (preview.isNotEmpty()) Text(preview, color = hopuWarmGray, fontSize = 12.sp, maxLines = 2)
        // Feedback is offered only for open items that are manual or already have a WeCom send set
        // up; a WeCom item not yet sent gets no link.
        if (!item.isDone && !item.isRejected && (item.awaitingWeComSend || !item.isWeCom)) {
            Text(
                "填写反馈",
                Modifier
                    .clickable(onClick = onFeedback)
                    .testTag("followupPlan.card.${item.itemId}.feedback")
                    .padding(vertical = 2.dp),
                color = hopuPrimary,
                fontSize = 12.5.sp,
            )
        }
    }
}

/** "Did the patient answer what we sent?" — one row per sent message still unanswered. */
@Composable
fun FollowupEchoCard(api: HopuApiClient, echo: HopuFollowupEchoCheckDTO, onAnswered: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Empty means no answer is in flight. Tapping any chip stores that row's item id, which
    // disables every chip in every row until pendingId is empty again.
    val pendingId = remember { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(hopuCard)
            .border(1.dp, hopuFollowupHairline, RoundedCornerShape(11.dp))
            .testTag("followupPlan.echo")
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(echo.title, color = hopuInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        if (echo.note.isNotEmpty()) Text(echo.note, color = hopuWarmGray, fontSize = 11.5.sp)
        echo.rows.forEach { row ->
            FollowupDivider()
            Text("${row.patientName} · ${row.subtitle}", color = hopuInk, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per answer option for each row; its tag combines the row's item id and
                // the answer value.
                echo.answers.forEach { option ->
                    FollowupChoiceChip(
                        option.label,
                        dashed = false,
                        alert = false,
                        selected = false,
                        enabled = pendingId.value.isEmpty(),
                        tag = "followupPlan.echo.${row.itemId}.${option.answer}",
                    ) {
                        pendingId.value = row.itemId
                        // pendingId is set before the launch and handed to
                        // submitFollowupEchoAnswer along with onAnswered.
                        scope.launch { submitFollowupEchoAnswer(api, row, option, onAnswered, pendingId) }
                    }
                }
            }
        }
    }
}
