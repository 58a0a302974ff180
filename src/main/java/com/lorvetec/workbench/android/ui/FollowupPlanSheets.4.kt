/*
 * Shows one follow-up item in a bottom sheet and lets staff act on it, with all data coming from
 * HopuApiClient calls keyed by itemId. A first load fills the local state and picks the send
 * channel, and a polling effect then keeps reloading while the server is still writing the draft.
 * apply() is the one place where fetched data enters, so a refresh never overwrites text the user
 * is editing. The sheet has a fixed header card, a scrolling middle whose sections depend on the
 * item's flags, and a bottom bar whose buttons are enabled and labelled from those flags and the
 * channel. Boolean flags open child sheets drawn after the scaffold; when a child sheet reports a
 * change, it is closed and the change goes on to the caller.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO
import com.lorvetec.workbench.android.api.HopuFollowupVisitAnalysisDTO
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The caller's onChanged gets whatever text the feedback and reject sheets report, or itemId after
 * a reopen. onRefresh is only handed on to followupPrimaryAction.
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
    // Stays null until the first successful fetch, and while it is null the body shows only the
    // loading or error placeholder.
    var detail by remember { mutableStateOf<HopuFollowupItemDetailDTO?>(null) }
    var message by remember { mutableStateOf("") }
    // Starts as "wecom" and is replaced once by the item's first channel on the initial load. Most
    // blocking and label rules in the bottom bar apply only when it equals "wecom".
    var channel by remember { mutableStateOf("wecom") }
    var showFeedback by remember { mutableStateOf(false) }
    var showRecords by remember { mutableStateOf(false) }
    var showVisitAnalysis by remember { mutableStateOf(false) }
    // These three are keyed on itemId, so moving to another item drops the old analysis, its error
    // and its loading flag. The unkeyed states around them keep their values across an itemId
    // change.
    var visitAnalysis by remember(itemId) { mutableStateOf<HopuFollowupVisitAnalysisDTO?>(null) }
    var loadingVisitAnalysis by remember(itemId) { mutableStateOf(false) }
    var visitAnalysisError by remember(itemId) { mutableStateOf<String?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Holds the server draft as it was at the last reset and is passed next to the possibly edited
    // message into followupPrimaryAction.
    var baseMessage by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf(false) }
    var showReject by remember { mutableStateOf(false) }
    // Text for the short toast drawn over the sheet; the timer effect below sets it back to null.
    var notice by remember { mutableStateOf<String?>(null) }
    // Changed only through the setSending callback given to followupPrimaryAction. While it is
    // true on the "wecom" channel, the primary button is disabled.
    var sending by remember { mutableStateOf(false) }

    // Always replaces detail, but copies draftMessage into message and baseMessage only when the
    // user is not editing or a reset is forced. For example, a poll that returns a new draft
    // during an edit updates the flags but leaves the typed text alone.
    fun apply(dto: HopuFollowupItemDetailDTO, resetBase: Boolean = false) {
        detail = dto
        if (!editing || resetBase) {
            message = dto.draftMessage.orEmpty()
            baseMessage = dto.draftMessage.orEmpty()
        }
    }

    // Later refreshes go through here without a reset. On failure nothing changes and errorText is
    // not set, so the last good detail stays on screen.
    suspend fun reload(resetBase: Boolean = false) {
        runCatching { api.followupItem(itemId) }
            .onSuccess { dto -> apply(dto, resetBase) }
    }

    // The initial load runs once per itemId and forces a reset, so any edit state from before is
    // replaced by the server draft. Only this path sets errorText, which the placeholder shows
    // because detail is still null.
    LaunchedEffect(itemId) {
        runCatching { api.followupItem(itemId) }
            .onSuccess { dto ->
                apply(dto, true)
                // If the item lists no channels, "wecom" is kept as the channel.
                channel = dto.channels.firstOrNull() ?: "wecom"
            }
            .onFailure { errorText = it.message }
    }

    // While the draft is still being written, poll every 4 seconds.
    LaunchedEffect(detail?.draftPending == true) {
        // The key is a Boolean, so the effect restarts only when draftPending flips. Because of
        // the delay, the first reload comes four seconds after the pending state is seen. Once a
        // reload clears the flag, the loop condition fails and the changed key cancels the effect.
        while (detail?.draftPending == true) {
            delay(4_000)
            reload()
        }
    }

    // Each distinct notice text starts its own 3.2 second timer, and a new text replaces the old
    // effect. The equality check clears only the notice that this timer was started for.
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
        // Copied into a local value so the null check smart-casts for the rest of the layout.
        val dto = detail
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
            // The outer Box lets the toast at the bottom float over the column instead of taking
            // part in its layout.
            Box(modifier = Modifier.fillMaxSize()) {
                Column(modifier = Modifier.fillMaxSize()) {
                // The header card sits outside the scroll area, so the name, due text and tags
                // stay visible.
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
                        // The gender and age text appears only when followupGenderAge returns
                        // something non-empty.
                        followupGenderAge(dto.gender, dto.age).takeIf { it.isNotEmpty() }?.let { text ->
                            Text(
                                text,
                                modifier = Modifier.testTag("followupPlan.detail.genderAge"),
                                color = hopuWarmGrayLight,
                                fontSize = 11.5.sp
                            )
                        }
                        // The weighted spacer pushes the due text to the right edge of the row.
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

                // weight(1f) gives this column all height left between the header and the bottom
                // bar, so only this middle part scrolls.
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
                    // The skip reason is shown only for an item with no draft that is neither done
                    // nor rejected and has a non-empty reason.
                    if (dto.isNoDraft && !dto.isDone && !dto.isRejected && skipped != null &&
                        skipped.reason.isNotEmpty()
                    ) {
                        FollowupSkippedReasonBar(skipped.reason)
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                    FollowupSection("客户情况") {
                        FollowupCustomerSituation(dto) { showRecords = true }
                    }
                    // The internal note and the reminder section exclude each other: when both
                    // flags are set, the internal note wins.
                    if (dto.internal) {
                        Spacer(modifier = Modifier.height(10.dp))
                        FollowupSection("这件事要提醒我们自己人") {
                            FollowupInternalNote(dto)
                        }
                    }
                    if (dto.reminder && !dto.internal) {
                        Spacer(modifier = Modifier.height(10.dp))
                        FollowupSection("这次爽约") {
                            FollowupReminderNote(dto)
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    // Tapping the analysis link fetches the analysis every time and opens the
                    // analysis sheet only on success. A failure puts its message into the error
                    // the block shows. The loading flag is cleared on both paths, because
                    // runCatching keeps exceptions from skipping that line.
                    dto.opportunity?.let { opportunity ->
                        FollowupSection("机会") {
                            FollowupOpportunityBlock(
                                opportunity = opportunity,
                                loading = loadingVisitAnalysis,
                                error = visitAnalysisError,
                                onOpenAnalysis = {
                                    scope.launch {
                                        loadingVisitAnalysis = true
                                        visitAnalysisError = null
                                        runCatching { api.followupVisitAnalysis(itemId) }
                                            .onSuccess {
                                                visitAnalysis = it
                                                showVisitAnalysis = true
                                            }
                                            .onFailure { visitAnalysisError = it.message }
                                        loadingVisitAnalysis = false
                                    }
                                }
                            )
                        }
                    }
                    // The last-visit section fills the slot only when the item is neither a
                    // reminder nor an opportunity.
                    if (!dto.reminder && dto.opportunity == null) {
                        FollowupSection("上次就诊") {
                            FollowupLastVisit(dto, skipped)
                        }
                    }
                    if (!dto.isNoDraft) {
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                    if (!dto.isNoDraft) {
                        // The order of the branches sets precedence: a phone-reference title comes
                        // before reminder, done, rejected and bundle-follower titles. Empty labels
                        // are filtered out before joining. With sendTargetLabel "A" a done item
                        // reads "当时发出去的话 · A", and with an empty label it reads just "当时发出去的话".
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
                                // The copy button takes the current, possibly edited, message
                                // rather than the server draft and reports its result through the
                                // toast.
                                FollowupDraftCopyButton(dto, clipboard, message) { notice = it }
                            }
                        ) {
                            // The draft body owns neither its text nor its edit mode; it writes
                            // both back into this sheet's state, and onReject opens the reject
                            // sheet.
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
                    // For care items the recent contacts card gets the first page from the detail
                    // and a loader that fetches further pages by offset and limit.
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

                // The bottom bar has three mutually exclusive states: a rejected footer, action
                // buttons for open items, and reopen controls for done items.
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
                        // A handwritten or still-writing draft counts as waiting only while the
                        // message box is blank; typing anything lifts this block.
                        val waitingForHandwrite = (dto.needsHandwrite || dto.isDraftWriting) && message.isBlank()
                        // && binds tighter than ||, so expiry blocks on every channel while the
                        // other conditions block only on "wecom". For example, on a non-"wecom"
                        // channel a withdrawn item stays enabled unless it is expired.
                        val blocked = dto.expired || channel == "wecom" && (
                            sending || dto.awaitingWeComSend || dto.tooEarlyToSend || dto.withdrawn ||
                                waitingForHandwrite || dto.waitsForBundleHead
                            )
                        // The label checks run in the same order as the blocking conditions, so
                        // with both withdrawn and tooEarlyToSend set the button reads "已撤下".
                        // Sending and waiting for handwriting have no label of their own; they
                        // only disable the button.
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
                                // The action gets setters instead of state, so it can show toasts,
                                // toggle sending and editing, and open the reject sheet from its
                                // own coroutine in scope.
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
                            // Feedback can be filled in unless the item is expired or marked
                            // isTooEarly.
                            FollowupBarButton(
                                "填写反馈",
                                false,
                                Modifier.width(110.dp),
                                !dto.expired && !dto.isTooEarly
                            ) { showFeedback = true }
                        }
                    } else {
                        // Reopening reports the change to the caller through onChanged(itemId)
                        // rather than by reloading here; a failure shows its message as a toast.
                        // The button is disabled once the item has expired.
                        Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                            FollowupBarButton(
                                "重新打开这一轮",
                                false,
                                Modifier.weight(1f),
                                !dto.expired
                            ) {
                                scope.launch {
                                    runCatching { api.reopenFollowupItem(itemId) }
                                        .onSuccess { onChanged(itemId) }
                                        .onFailure { notice = it.message }
                                }
                            }
                            // Only auto-completed items get the extra feedback button in the done
                            // state.
                            if (dto.isAutoCompleted) {
                                FollowupBarButton(
                                    "补一条反馈",
                                    false,
                                    Modifier.width(110.dp).testTag("followupPlan.detail.addFeedback")
                                ) { showFeedback = true }
                            }
                        }
                    }
                    // The footnote is computed from the item and the channel for every state
                    // except rejected, and it is hidden when empty.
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

                // The toast is lifted 110dp from the bottom so it sits above the bottom bar, and
                // it disappears when the timer clears notice.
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

    // Child sheets are composed after the scaffold so they draw above it, and each clears its own
    // flag on dismiss or change.
    if (showFeedback) {
        FollowupFeedbackSheet(
            api = api,
            itemId = itemId,
            onDismiss = { showFeedback = false },
            onChanged = { text ->
                showFeedback = false
                onChanged(text)
            }
        )
    }

    // The reject and records sheets need the loaded detail, so a set flag shows nothing while
    // detail is still null.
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

    if (showRecords) {
        detail?.let { dto ->
            FollowupRecordsSheet(
                api = api,
                patientId = dto.patientId,
                onDismiss = { showRecords = false }
            )
        }
    }

    // The flag is set only after a successful analysis fetch, which also stores visitAnalysis
    // before the sheet opens.
    if (showVisitAnalysis) {
        FollowupVisitAnalysisSheet(
            api = api,
            itemId = itemId,
            analysis = visitAnalysis,
            onDismiss = { showVisitAnalysis = false }
        )
    }
}
