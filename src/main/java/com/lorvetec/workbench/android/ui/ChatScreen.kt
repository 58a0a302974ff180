/*
 * Renders the assistant chat: a paged timeline list, message bubbles with confirmation and result
 * cards, a patient dialog, and an input bar that takes typed text or hold-to-talk voice.
 * ChatScreen owns the per-screen state and passes MutableState holders down to the helpers, so
 * they can update what the screen shows. A typed line goes through the local send function. It
 * shows the line at once, calls the server, and hands the reply to applyAssistantReply, which
 * merges it under server ids and advances the feed cursor. Confirmation cards go through
 * resolveAssistantConfirmation, which also calls applyAssistantReply and records the outcome in
 * the shared confirmationStates map. Voice input is split between startVoice on press and
 * finishVoice on release, which share a frame channel and a CompletableDeferred release signal:
 * audio chunks stream to the server while the finger is held, and on release the stream is either
 * finished, polled and its text sent, or cancelled.
 */
package com.lorvetec.workbench.android.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.lorvetec.workbench.android.api.HopuAssistantConfirmationDTO
import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.api.HopuAssistantResultDTO
import com.lorvetec.workbench.android.api.HopuAssistantVoiceRecognitionDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.finishAssistantVoiceStream
import com.lorvetec.workbench.android.audio.AndroidStreamingPcmRecorder
import com.lorvetec.workbench.android.push.TaskPushRoute
import com.lorvetec.workbench.android.session.AppSession
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** 小普助手: the assistant timeline, its cards and the input bar (text or hold-to-talk). */
@Composable
internal fun ChatScreen(
    session: AppSession,
    assistantFeed: AssistantFeedController,
    messages: SnapshotStateList<HopuAssistantMessageDTO>,
    conversationId: String?,
    awaitingCollection: Boolean,
    confirmationStates: SnapshotStateMap<String, String>,
    focusedMessageKey: String?,
    onConversationChange: (String?) -> Unit,
    onAwaitingCollectionChange: (Boolean) -> Unit,
    onFocusedMessageConsumed: () -> Unit,
    onAssistantAction: (HopuAssistantMessageDTO) -> Unit,
) {
    // This scope belongs to the composition, so sends, clears and confirmations launched from it
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Kept as a MutableState object rather than a delegated var because it is handed to the
    // message rows and helpers, which read and set it directly.
    val isSending = remember { mutableStateOf(false) }
    // Holds the key from chatMessageKey of the row that gets the highlight border, or null when no
    // row is highlighted.
    val highlightedMessageKey = remember { mutableStateOf<String?>(null) }
    // These three holders feed ChatPatientDialog. The dialog appears when either the detail or the
    // error is non-null.
    val isLoadingChatPatient = remember { mutableStateOf(false) }
    val chatPatientError = remember { mutableStateOf<String?>(null) }
    val chatPatientDetail = remember { mutableStateOf<HopuPatientDTO?>(null) }
    var input by remember { mutableStateOf("") }
    var sendError by remember { mutableStateOf<String?>(null) }
    var confirmClear by remember { mutableStateOf(false) }

    // Ignores blank text and any call made while another request holds isSending. The bar is
    // cleared before the request starts and is refilled only if the request fails.
    fun send(text: String) {
        val trimmed = text.trim()
        // Trimming first means a line of only spaces is dropped. "  hi " is sent as "hi".
        if (trimmed.isEmpty() || isSending.value) return
        input = ""
        sendError = null
        // isSending is set inside the coroutine, so the guard above it only blocks calls made
        // after this launch has started running.
        scope.launch {
            isSending.value = true
            // The user's line shows at once; the server's copy (with its timeline id) replaces it.
            val pending = HopuAssistantMessageDTO(
                role = "user",
                content = trimmed,
                createdAt = OffsetDateTime.now().toString(),
            )
            // The placeholder has no id. It is taken out again by equality once the server answers
            // or fails.
            messages.add(pending)
            try {
                // Each attempt passes a newly generated random UUID string along with the
                // conversation id. The conversation id may be null.
                val reply = sendAssistantMessage(session, conversationId, trimmed, UUID.randomUUID().toString())
                // The placeholder is removed before applyAssistantReply runs, so the user line
                // appears exactly once, under the server's id.
                messages.remove(pending)
                applyAssistantReply(
                    reply,
                    trimmed,
                    messages,
                    onConversationChange,
                    onAwaitingCollectionChange,
                    assistantFeed,
                )
                // A fresh proposal is open even if the live feed, which cannot tell, marked it expired.
                (listOfNotNull(reply.confirmation) + reply.confirmations).mapNotNull { it.actionID }.forEach {
                    // Clearing the action's entry puts the card back into its undecided state,
                    // which shows the cancel and confirm buttons.
                    confirmationStates.remove(it)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen does not show up as a send
                // error.
                throw e
            } catch (e: Exception) {
                // On failure the placeholder disappears, the trimmed text goes back into the
                // input, and the error text shows above the bar.
                messages.remove(pending)
                input = trimmed
                sendError = e.message ?: "发送失败，请稍后重试"
            } finally {
                // Runs on success, failure and cancellation, so the send button and clear button
                // never stay disabled.
                isSending.value = false
            }
        }
    }

    // Older pages load when the list is scrolled to its top; the list first settles on the newest message.
    LaunchedEffect(assistantFeed) {
        // Suspends until the first message arrives. Only after that does the list have an item to
        // scroll to, and only then does paging start.
        snapshotFlow { messages.isNotEmpty() }.first { it }
        // When a search result is waiting to be focused, the focus effect below scrolls the list
        // instead.
        if (focusedMessageKey == null) listState.scrollToItem(messages.lastIndex)
        // Runs for as long as this effect stays active. The collector gets the feed and the list
        // state, and the effect is restarted only if assistantFeed changes.
        ChatScreenFilteredFlow(snapshotFlow(ChatScreenListState(listState, assistantFeed)))
            .collect(ChatScreenLoadOlderCollector(assistantFeed, listState))
    }
    // A new last message (sent, replied or pushed) scrolls into view.
    val lastMessage = messages.lastOrNull()
    // Keyed on both the id and the content, so a last message whose text changes in place also
    // brings the list to the bottom.
    LaunchedEffect(lastMessage?.id, lastMessage?.content) {
        // Re-checks for emptiness because clearing the timeline also changes these keys.
        if (messages.isNotEmpty() && focusedMessageKey == null) listState.scrollToItem(messages.lastIndex)
    }
    // A message picked in the drawer's search is scrolled to and highlighted for a moment.
    LaunchedEffect(focusedMessageKey, messages.size) {
        // Without a pending key, or when that key is not among the loaded messages, nothing
        // happens. The effect is keyed on messages.size, so it tries again after more messages
        // load.
        val key = focusedMessageKey ?: return@LaunchedEffect
        // Matches on the same key used for the list items, which is why both places call
        // chatMessageKey with the index and the message.
        val index = messages.indices.firstOrNull { chatMessageKey(it, messages[it]) == key } ?: return@LaunchedEffect
        listState.scrollToItem(index)
        highlightedMessageKey.value = key
        // The caller is told the focus was used right after the scroll, before the highlight timer
        // runs.
        onFocusedMessageConsumed()
        delay(2_500)
        // Clears the highlight only if no other message has been highlighted in the meantime.
        if (highlightedMessageKey.value == key) highlightedMessageKey.value = null
    }

    Column(Modifier.fillMaxSize().background(Color.White).testTag("chat.screen")) {
        // The clear action is offered only when there is something to clear, and it is disabled
        // while a request is in flight.
        if (messages.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.End) {
                TextButton(
                    onClick = { confirmClear = true },
                    enabled = !isSending.value,
                    modifier = Modifier.testTag("chat.clear"),
                ) {
                    Text("清空记录", color = hopuWarmGray, style = hopuFontFootnote)
                }
            }
        }
        // weight(1f) gives the list all the height left over by the clear row, the error line and
        // the input bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The empty-state hint is drawn under the LazyColumn, which is still composed but has
            // no items.
            if (messages.isEmpty()) {
                Column(
                    Modifier.align(Alignment.Center).padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    HopuIcon(IosSymbols.AutoAwesome, null, Modifier.size(36.dp), tint = hopuPrimary)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "我是小普，可以问我门诊、同事和患者的情况，也可以让我帮你办事。",
                        color = hopuWarmGray,
                        style = hopuFontSubheadline,
                        modifier = Modifier.testTag("chat.empty"),
                    )
                }
            }
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().testTag("chat.list"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 14.dp, vertical = 12.dp),
            ) {
                // A row at the top of the list, present only while older messages are being
                // fetched.
                if (assistantFeed.loadingOlder) item(key = "chat.loadingOlder") {
                    Text(
                        "正在加载更早的消息…",
                        color = hopuWarmGray,
                        style = hopuFontCaption,
                        modifier = Modifier.fillMaxWidth().padding(4.dp),
                    )
                }
                // A single callable that gets the item scope and an index. It is built each time
                // the list content runs and is shared by every message row.
                val messageItem = ChatMessageItem(
                    messages,
                    confirmationStates,
                    highlightedMessageKey,
                    isSending,
                    scope,
                    messages,
                    session,
                    conversationId,
                    onConversationChange,
                    onAwaitingCollectionChange,
                    assistantFeed,
                    isLoadingChatPatient,
                    chatPatientError,
                    chatPatientDetail,
                    onAssistantAction,
                )
                // Item keys come from chatMessageKey. LazyColumn requires these keys to be unique
                // within the list.
                items(messages.size, key = { chatMessageKey(it, messages[it]) }) { messageItem(this, it) }
                // A trailing status row, shown while the last reply left the conversation in the
                // "collecting" state.
                if (awaitingCollection) item(key = "chat.collecting") {
                    Text("小普正在等你补充信息…", color = hopuWarmGray, style = hopuFontCaption)
                }
            }
        }
        // The same line shows failures from sending and from clearing. It is cleared by typing,
        // and also when a new send starts.
        sendError?.let {
            Text(
                it,
                color = hopuDanger,
                style = hopuFontFootnote,
                modifier = Modifier.padding(horizontal = 16.dp).testTag("chat.error"),
            )
        }
        // Editing the input also clears a shown error. The bar gets the local send function, which
        // does its own trimming and guarding.
        ChatInputBar(session, input, { input = it; sendError = null }, isSending.value, ::send)
    }

    // The dialog is closed before the clear request starts. A failure is reported through the
    // error line, not through the dialog.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("清空聊天记录") },
            text = { Text("清空后，小普的聊天和提醒记录将不再显示。") },
            confirmButton = {
                TextButton(modifier = Modifier.testTag("chat.clear.confirm"), onClick = {
                    confirmClear = false
                    scope.launch {
                        // Messages are not touched here. Any change to the list has to come from
                        // the feed controller.
                        runCatching { assistantFeed.clearTimeline() }.onFailure {
                            sendError = it.message ?: "清空失败，请稍后重试"
                        }
                    }
                }) { Text("清空", color = hopuDanger) }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消") } },
        )
    }
    // Composed on every pass, but it draws nothing unless a patient detail or an error has been
    // set.
    ChatPatientDialog(chatPatientDetail, chatPatientError, isLoadingChatPatient.value)
}

/**
 * Plain readers of a state holder's current value. Reading the value inside composition subscribes
 * the caller to changes.
 */
internal fun highlightedMessageKeyOf(state: MutableState<String?>): String? = state.value
internal fun isSendingOf(state: MutableState<Boolean>): Boolean = state.value

/**
 * Puts a send or confirm reply into the timeline: the user's line and the assistant's answer under
 * their timeline ids (so the live feed does not add them twice), then moves the feed's cursor past them.
 */
internal fun applyAssistantReply(
    reply: HopuAssistantMessageDTO,
    userText: String?,
    messages: MutableList<HopuAssistantMessageDTO>,
    onConversationChange: (String?) -> Unit,
    onAwaitingCollectionChange: (Boolean) -> Unit,
    assistantFeed: AssistantFeedController,
) {
    // Known ids are collected once, before anything is added, so the user line and the assistant
    // line are each checked against the list as it stood.
    val known = messages.mapNotNull { it.id }.toSet()
    // A user line with no server id is always added. One whose id is already present, for example
    // because the live feed delivered it first, is skipped. A null userText means a confirmation
    // reply, which adds no user line.
    if (userText != null && (reply.userMessageId == null || reply.userMessageId !in known)) {
        messages.add(
            HopuAssistantMessageDTO(
                id = reply.userMessageId,
                role = "user",
                content = userText,
                cursor = reply.userCursor,
                timelineKind = "chat",
                createdAt = reply.createdAt,
            )
        )
    }
    // The assistant line prefers assistantMessageId and falls back to the reply's own id. When
    // both are null it is added without an id.
    val assistantId = reply.assistantMessageId ?: reply.id
    if (assistantId == null || assistantId !in known) {
        // copy keeps every other field of the reply, such as its confirmations and results, on the
        // timeline message. The displayed text prefers reply over content.
        messages.add(
            reply.copy(
                id = assistantId,
                role = "assistant",
                content = reply.reply ?: reply.content,
                cursor = reply.assistantCursor,
                timelineKind = "chat",
            )
        )
    }
    // The conversation id from the reply is passed on even when it is null.
    onConversationChange(reply.conversationId)
    // Any status other than "collecting" turns the waiting row off.
    onAwaitingCollectionChange(reply.status == "collecting")
    // Moves the cursor to the assistant's cursor, or to the user's cursor when the assistant's is
    // missing. The argument may be null.
    assistantFeed.advanceCursor(reply.assistantCursor ?: reply.userCursor)
}

/** Confirms or cancels a proposed action once; the card then shows the outcome. */
internal fun resolveAssistantConfirmation(
    confirmationStates: MutableMap<String, String>,
    scope: CoroutineScope,
    isSendingState: MutableState<Boolean>,
    messages: MutableList<HopuAssistantMessageDTO>,
    session: AppSession,
    conversationId: String?,
    onConversationIdChange: (String?) -> Unit,
    onAwaitingCollectionChange: (Boolean) -> Unit,
    assistantFeed: AssistantFeedController,
    confirmation: HopuAssistantConfirmationDTO,
    approved: Boolean,
) {
    // Cards without an actionID cannot be resolved, and a click on them does nothing.
    val actionId = confirmation.actionID ?: return
    // Blocked while the shared sending flag is set, and once the action has any recorded state.
    // This stops the action from being resolved twice.
    if (isSendingState.value || confirmationStates[actionId] != null) return
    scope.launch {
        isSendingState.value = true
        try {
            // The approved flag selects confirm or cancel. A new random UUID string goes with each
            // attempt.
            val reply = resolveAssistantReply(approved, session, actionId, conversationId, UUID.randomUUID().toString())
            // The outcome is recorded only after the server answers. A failed call leaves the card
            // undecided, so it can be tried again.
            confirmationStates[actionId] = if (approved) "confirmed" else "cancelled"
            applyAssistantReply(
                reply,
                null,
                messages,
                onConversationIdChange,
                onAwaitingCollectionChange,
                assistantFeed,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure shows as an assistant message with no id. It lives only in this list and
            // is not merged with the feed.
            messages.add(
                HopuAssistantMessageDTO(
                    role = "assistant",
                    content = e.message ?: "操作没有完成，请稍后重试",
                    createdAt = OffsetDateTime.now().toString(),
                )
            )
        } finally {
            // Clears the flag on every path, re-enabling sending and all confirmation buttons.
            isSendingState.value = false
        }
    }
}

/** Loads the patient a card or result names; the chat shows it in a dialog. */
internal fun openAssistantPatient(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    session: AppSession,
    detail: MutableState<HopuPatientDTO?>,
    patientId: String?,
) {
    // A null or blank id becomes "". An empty id sets an error, which ChatPatientDialog shows as
    // "无法打开患者".
    val id = patientId?.trim().orEmpty()
    if (id.isEmpty()) { error.value = "这条消息没有关联患者"; return }
    // Only one patient load runs at a time. Taps made during a load are ignored.
    if (isLoading.value) return
    scope.launch {
        isLoading.value = true
        // A previous error is cleared. A previously shown patient stays until the new one replaces
        // it, and the dialog shows "刷新中…" under it meanwhile.
        error.value = null
        try {
            // The id passed to the api is the trimmed one.
            detail.value = session.api.patient(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "患者信息加载失败"
        } finally {
            isLoading.value = false
        }
    }
}

/**
 * A card's action: tasks and to-dos open the Tasks module on the task, the panoramic picker opens
 * the Visits module on the flow; patients are opened by the chat itself.
 */
internal suspend fun handleAssistantAction(
    session: AppSession,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    xiaopuTaskRoute: MutableState<TaskPushRoute?>,
    tab: MutableState<MainTab>,
    xiaopuPanoramicPickerFlowId: MutableState<String?>,
    message: HopuAssistantMessageDTO,
) {
    // Any notificationAction other than the three handled values, including null, only shows a
    // snackbar.
    when (message.notificationAction) {
        "open_task", "open_todo" -> {
            // showSnackbar suspends until the snackbar is dismissed, and .let { } turns its result
            // into Unit so it can be returned. A missing taskId means no navigation happens.
            val taskId = message.cardText("taskId") ?: return snackbarHostState.showSnackbar("这条提醒没有关联任务").let { }
            // The route is filled before the tab changes. A missing message id becomes "", and the
            // tenant falls back first to the signed-in user's tenant, then to "".
            xiaopuTaskRoute.value = TaskPushRoute(
                notificationId = message.id.orEmpty(),
                tenantId = message.cardText("tenantId") ?: session.user?.tenantId.orEmpty(),
                taskId = taskId,
                medicalRecordNo = message.cardText("medicalRecordNo").orEmpty(),
                opensDetail = true,
                openedAtMs = System.currentTimeMillis(),
            )
            tab.value = MainTab.Tasks
        }
        "open_picker" -> {
            // Reads "flowId" first and "visitFlowId" second. When both are missing, a snackbar is
            // shown and the function returns.
            val flowId = message.cardText("flowId") ?: message.cardText("visitFlowId")
                ?: return snackbarHostState.showSnackbar("这条提醒没有关联就诊流程").let { }
            xiaopuPanoramicPickerFlowId.value = flowId
            tab.value = MainTab.Visits
        }
        else -> snackbarHostState.showSnackbar("这条提醒仅供查看")
    }
}

/** ISO time → "MM-dd HH:mm" in Beijing time; anything unparsable is shown as sent. */
internal fun beijingAssistantTimestamp(raw: String): String = runCatching {
    // parse needs an explicit offset, so a string without one fails and is returned unchanged.
    // Asia/Shanghai is UTC+8 with no daylight saving, so 01:30Z is shown as 09:30 after the month
    // and day.
    OffsetDateTime.parse(raw)
        .atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
        .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
}.getOrDefault(raw)

/**
 * User messages are right-aligned in the primary colour. Others are left-aligned on the background
 * colour. Notifications get a 520 dp width cap instead of 320 dp. A highlighted message gets a 2
 * dp accent border. Messages without an id all share the test tag "chat.message.local". The
 * disabled flag is passed to the card content as isSending.
 */
@Composable
internal fun ChatMessageBubble(
    message: HopuAssistantMessageDTO,
    highlighted: Boolean,
    confirmationStates: Map<String, String>,
    disabled: Boolean,
    onAction: (HopuAssistantConfirmationDTO, Boolean) -> Unit,
    onOpenPatient: (String) -> Unit,
    onNotificationAction: (HopuAssistantMessageDTO) -> Unit,
) {
    val isUser = message.role == "user"
    val isNotification = message.timelineKind == "notification"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start) {
        Surface(
            modifier = Modifier
                .widthIn(max = if (isNotification) 520.dp else 320.dp)
                .testTag("chat.message.${message.id ?: "local"}"),
            shape = RoundedCornerShape(16.dp),
            color = if (isUser) hopuPrimary else hopuBackground,
            border = if (highlighted) BorderStroke(2.dp, hopuAccent) else null,
        ) {
            Column {
                ChatMessageCardContent(
                    isNotification = isNotification,
                    message = message,
                    onNotificationAction = onNotificationAction,
                    messageText = message.content,
                    isUser = isUser,
                    isSending = disabled,
                    onResolve = onAction,
                    confirmationStates = confirmationStates,
                    onOpenPatient = onOpenPatient,
                )
            }
        }
    }
}

/**
 * The cancel and confirm buttons appear only while existingStatus is null, and both are disabled
 * while isResolving is true. "confirmed" shows 已确认, "cancelled" shows 已取消, and any other value,
 * for example "expired", shows 已失效.
 */
@Composable
internal fun ChatConfirmationCard(
    confirmation: HopuAssistantConfirmationDTO,
    existingStatus: String?,
    isResolving: Boolean,
    onResolve: (HopuAssistantConfirmationDTO, Boolean) -> Unit,
) {
    // This tag is the prefix for the card's cancel, confirm and status test tags.
    val tag = "chat.confirmation.${confirmation.actionId}"
    Column(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp).testTag(tag),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(confirmation.title, color = hopuInk, fontWeight = FontWeight.Bold, style = hopuFontSubheadline)
        confirmation.summary?.let { Text(it, color = hopuWarmGray, style = hopuFontFootnote) }
        confirmation.fields.forEach { XiaopuCardRowLine(XiaopuCardRow(it.label, it.value)) }
        confirmation.confirmationText?.let { Text(it, color = hopuInk, style = hopuFontFootnote) }
        when (existingStatus) {
            null -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { onResolve(confirmation, false) },
                    enabled = !isResolving,
                    modifier = Modifier.testTag("$tag.cancel"),
                ) {
                    Text("取消")
                }
                Button(
                    onClick = { onResolve(confirmation, true) },
                    enabled = !isResolving,
                    modifier = Modifier.testTag("$tag.confirm"),
                    colors = ButtonDefaults.buttonColors(containerColor = hopuPrimary),
                ) { Text(confirmation.confirmButtonTitle ?: "确认") }
            }
            else -> Text(
                when (existingStatus) { "confirmed" -> "已确认"; "cancelled" -> "已取消"; else -> "已失效" },
                color = if (existingStatus == "confirmed") hopuSuccess else hopuWarmGray,
                fontWeight = FontWeight.SemiBold, style = hopuFontFootnote, modifier = Modifier.testTag("$tag.status"),
            )
        }
    }
}

/**
 * The heading uses title, falls back to message, and is left out when both are null. A metric's
 * value and unit are joined with no space, so "12" and "人" show as "12人". Completed items, next
 * items and actions are listed in that order. Only items with a patientID are tinted and
 * clickable.
 */
@Composable
internal fun ChatResultCard(result: HopuAssistantResultDTO, onOpenPatient: (String) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(12.dp))
            .padding(12.dp)
            .testTag("chat.result"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        (result.title ?: result.message)?.let {
            Text(it, color = hopuInk, fontWeight = FontWeight.Bold, style = hopuFontSubheadline)
        }
        result.summary?.let { Text(it, color = hopuWarmGray, style = hopuFontFootnote) }
        result.metrics.forEach { metric ->
            XiaopuCardRowLine(XiaopuCardRow(metric.label.orEmpty(), metric.value.orEmpty() + metric.unit.orEmpty()))
        }
        (result.completedItems + result.nextItems + result.actions).forEach { item ->
            val patientId = item.patientID
            Text(
                "· ${item.title}" + (item.detail?.let { "：$it" } ?: ""),
                color = if (patientId != null) hopuPrimary else hopuInk, style = hopuFontFootnote,
                modifier = if (patientId != null) Modifier.clickable { onOpenPatient(patientId) } else Modifier,
            )
        }
        val patient = result.data?.patient
        // A separate button to open the patient appears when the result data names a patient with
        // an id. The name is added in 「」 when it is present.
        patient?.id?.let { id ->
            TextButton(onClick = { onOpenPatient(id) }, modifier = Modifier.testTag("chat.result.patient.$id")) {
                Text("查看患者${patient.name?.let { "「$it」" } ?: ""}", color = hopuPrimary)
            }
        }
    }
}

/**
 * Label on the left and value on the right, pushed to opposite edges by SpaceBetween.
 */
@Composable
private fun XiaopuCardRowLine(row: XiaopuCardRow) = Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
) {
    Text(row.label, color = hopuWarmGray, style = hopuFontFootnote)
    Text(row.value, color = hopuInk, fontWeight = FontWeight.SemiBold, style = hopuFontFootnote)
}

@Composable
private fun ChatPatientDialog(detail: MutableState<HopuPatientDTO?>, error: MutableState<String?>, loading: Boolean) {
    val patient = detail.value
    val message = error.value
    // With neither a patient nor an error, nothing is drawn. Dismissing or closing clears both,
    // which hides the dialog.
    if (patient == null && message == null) return
    AlertDialog(
        onDismissRequest = { detail.value = null; error.value = null },
        modifier = Modifier.testTag("chat.patient.dialog"),
        title = { Text(patient?.name ?: "无法打开患者") },
        text = {
            if (patient == null) Text(message.orEmpty(), color = hopuDanger)
            else Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Stage and phone rows are always listed. Medical record number and source rows
                // are added only when they are non-null.
                listOfNotNull(
                    "阶段" to patient.stage, "手机号" to patient.phone,
                    patient.medicalRecordNo?.let { "病历号" to it }, patient.source?.let { "来源" to it },
                ).forEach { (label, value) -> XiaopuCardRowLine(XiaopuCardRow(label, value)) }
                // The refresh hint is shown only when a patient is already displayed, because the
                // error branch has no loading line.
                if (loading) Text("刷新中…", color = hopuWarmGray, style = hopuFontCaption)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { detail.value = null; error.value = null },
                modifier = Modifier.testTag("chat.patient.close"),
            ) {
                Text("关闭")
            }
        },
    )
}

/** Text field and send button, or the hold-to-talk button; the microphone icon switches between them. */
@Composable
private fun ChatInputBar(
    session: AppSession,
    input: String,
    onInputChange: (String) -> Unit,
    isSending: Boolean,
    onSend: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val hapticFeedback = LocalHapticFeedback.current
    // The recorder and all voice state are remembered per input bar. startVoice and finishVoice
    // share them through the holders passed in.
    val recorder = remember { AndroidStreamingPcmRecorder() }
    var voiceMode by remember { mutableStateOf(false) }
    val isRecognizing = remember { mutableStateOf(false) }
    val liveAudioLevel = remember { mutableStateOf(0f) }
    val isPressing = remember { mutableStateOf(false) }
    val isCancelling = remember { mutableStateOf(false) }
    val liveTranscript = remember { mutableStateOf("") }
    val voiceStatus = remember { mutableStateOf("") }
    // The frame channel and release signal of the current press. finishVoice completes the signal
    // to end the press, and startVoice clears the channel holder when the session ends.
    val activeFrames = remember { mutableStateOf<Channel<ByteArray>?>(null) }
    val releaseSignal = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    val voiceSessionJob = remember { mutableStateOf<Job?>(null) }
    // The callback only updates the status line. After permission is granted, recording starts on
    // the next press, not on this one.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        voiceStatus.value = if (granted) "" else "需要麦克风权限才能语音输入"
    }
    val api = session.api
    // The api calls are wrapped as suspend lambdas, so the voice helpers take plain functions
    // rather than the session.
    val onStart: suspend () -> HopuAssistantVoiceRecognitionDTO = { api.startAssistantVoiceStream() }
    val onCancel: suspend (String) -> Unit = { api.cancelAssistantVoiceStream(it) }
    val onFinish: suspend (String) -> HopuAssistantVoiceRecognitionDTO = { api.finishAssistantVoiceStream(it) }
    val onResult: suspend (String) -> HopuAssistantVoiceRecognitionDTO = { api.assistantVoiceStreamResult(it) }
    val onAppend: suspend (String, Int, ByteArray) -> HopuAssistantVoiceRecognitionDTO = { id, index, chunk ->
        api.appendAssistantVoiceStreamChunk(id, index, chunk)
    }

    Column(Modifier.fillMaxWidth()) {
        HorizontalDivider(color = hopuHairline)
        // The overlay stays up from press until recognition ends. After that, any leftover status
        // text (a hint, an error or 已取消) takes its place.
        if (isPressing.value || isRecognizing.value) {
            ChatVoiceOverlayHost(
                ChatVoiceOverlayState(
                    liveTranscript.value,
                    isCancelling.value,
                    liveAudioLevel.value,
                    isFinalizing = isRecognizing.value,
                )
            )
        } else if (voiceStatus.value.isNotEmpty()) {
            Text(
                voiceStatus.value,
                color = hopuWarmGray,
                style = hopuFontFootnote,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).testTag("chat.voice.status"),
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Switching modes only changes what is drawn. It does not stop a recording in
            // progress.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable { voiceMode = !voiceMode }
                    .testTag("chat.voice.toggle"),
                contentAlignment = Alignment.Center,
            ) {
                HopuIcon(
                    if (voiceMode) IosSymbols.Keyboard else IosSymbols.Mic,
                    if (voiceMode) "键盘输入" else "语音输入",
                    Modifier.size(22.dp),
                    tint = hopuInk,
                )
            }
            // The button colour gives the slide-to-cancel state priority over the plain pressed
            // state.
            if (voiceMode) {
                Box(
                    Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(21.dp))
                        .background(
                            if (isCancelling.value) hopuDanger
                                else if (isPressing.value) hopuPrimary else hopuFieldBackground
                        )
                        .testTag("chat.voice.button")
                        .semantics(properties = VoiceButtonSemantics(
                            isPressing,
                            hapticFeedback,
                            recorder,
                            isCancelling,
                            voiceStatus,
                            releaseSignal,
                            context,
                            isRecognizing,
                            isSending,
                            permissionLauncher,
                            scope,
                            liveAudioLevel,
                            liveTranscript,
                            activeFrames,
                            onStart,
                            onCancel,
                            onFinish,
                            onResult,
                            onSend,
                            onAppend,
                            voiceSessionJob,
                        ))
                        .pointerInput(isSending) {
                            chatInputBarVoiceGesture(
                                isSending,
                                context,
                                permissionLauncher,
                                isRecognizing,
                                recorder,
                                scope,
                                liveAudioLevel,
                                hapticFeedback,
                                isPressing,
                                isCancelling,
                                liveTranscript,
                                voiceStatus,
                                activeFrames,
                                releaseSignal,
                                onStart,
                                onCancel,
                                onFinish,
                                onResult,
                                onSend,
                                onAppend,
                                voiceSessionJob,
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) { VoiceButtonLabel(isPressing, isCancelling, voiceStatus)() }
            } else {
                // The field grows to at most four lines. The placeholder is drawn under the input
                // text only while the input is empty.
                BasicTextField(
                    value = input,
                    onValueChange = onInputChange,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 42.dp)
                        .background(hopuFieldBackground, RoundedCornerShape(21.dp))
                        .padding(horizontal = 16.dp, vertical = 11.dp).testTag("chat.input"),
                    textStyle = hopuFontBody.copy(color = hopuInk),
                    maxLines = 4,
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            if (input.isEmpty()) Text("问问小普…", color = hopuWarmGrayLight, style = hopuFontBody)
                            inner()
                        }
                    },
                )
                // The button is enabled only for non-blank text while nothing is being sent. The
                // untrimmed input is passed on, and send trims it.
                val canSend = input.isNotBlank() && !isSending
                Box(
                    Modifier.size(38.dp).clip(CircleShape).background(if (canSend) hopuPrimary else hopuHairline)
                        .clickable(enabled = canSend) { onSend(input) }.testTag("chat.send"),
                    contentAlignment = Alignment.Center,
                ) { HopuIcon(IosSymbols.ArrowUpward, "发送", Modifier.size(20.dp), tint = Color.White) }
            }
        }
    }
}

/** What the microphone heard so far, a level meter, and the hint to slide up to cancel. */
@Composable
private fun ChatVoiceOverlayHost(state: ChatVoiceOverlayState) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(hopuBackground, RoundedCornerShape(14.dp))
            .padding(12.dp)
            .testTag("chat.voice.overlay"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            state.transcript.ifEmpty { if (state.isFinalizing) "正在识别…" else "请说话…" },
            color = hopuInk,
            style = hopuFontBody,
        )
        // The level is clamped to 0..1, scaled to the nine bars and truncated. A level of 0.5
        // gives 4.5, which lights 4 bars, and only 1.0 lights all nine.
        val lit = (state.audioLevel.coerceIn(0f, 1f) * 9).toInt()
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            // Bar heights come from ChatVoiceOverlayHostDivider2 applied to i + 3, scaled by 4 dp
            // with a 6 dp base. Only the colour follows the level.
            repeat(9) { i ->
                Box(
                    Modifier
                        .width(4.dp)
                        .height((6 + 4 * ChatVoiceOverlayHostDivider2(i + 3)).dp)
                        .background(if (i < lit) hopuPrimary else hopuHairline, RoundedCornerShape(2.dp))
                )
            }
        }
        // The hint follows the state in priority order: cancelling, then finalizing, then
        // recording.
        Text(
            if (state.isCancelling) "松开手指，取消发送" else if (state.isFinalizing) "识别完成后自动发送" else "松开发送，上滑取消",
            color = if (state.isCancelling) hopuDanger else hopuWarmGray,
            style = hopuFontCaption,
        )
    }
}

/** A finished recognition: its text is sent, or the reason nothing was heard is shown. */
internal fun assistantVoiceErrorResolution(
    result: HopuAssistantVoiceRecognitionDTO,
): AssistantVoiceErrorResolution = when {
    // A failed job wins even if it returned text. A blank error message is replaced with a default
    // message.
    result.aiJob.status == "failed" -> AssistantVoiceErrorResolution(
        null,
        result.aiJob.errorMessage.ifBlank { "语音识别失败，请重试" },
    )
    // A successful job whose text is blank sends nothing and asks the user to speak again.
    // Otherwise the trimmed text is sent and no status is shown.
    result.text.isBlank() -> AssistantVoiceErrorResolution(null, "没有听清，请再说一次")
    else -> AssistantVoiceErrorResolution(result.text.trim(), null)
}

/** Press: start the microphone and a recognition stream, and send the audio while the finger stays down. */
internal fun startVoice(
    isSending: Boolean,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isRecognizingState: MutableState<Boolean>,
    recorder: AndroidStreamingPcmRecorder,
    scope: CoroutineScope,
    liveAudioLevelState: MutableState<Float>,
    hapticFeedback: HapticFeedback,
    isPressingState: MutableState<Boolean>,
    isCancellingState: MutableState<Boolean>,
    liveTranscriptState: MutableState<String>,
    voiceStatusState: MutableState<String>,
    activeFramesState: MutableState<Channel<ByteArray>?>,
    releaseSignalState: MutableState<CompletableDeferred<Boolean>?>,
    onStartVoiceStream: suspend () -> HopuAssistantVoiceRecognitionDTO,
    onCancelVoiceStream: suspend (String) -> Unit,
    onFinishVoiceStream: suspend (String) -> HopuAssistantVoiceRecognitionDTO,
    onVoiceStreamResult: suspend (String) -> HopuAssistantVoiceRecognitionDTO,
    onSendVoiceText: (String) -> Unit,
    onAppendVoiceStreamChunk: suspend (String, Int, ByteArray) -> HopuAssistantVoiceRecognitionDTO,
    voiceSessionJobState: MutableState<Job?>,
) {
    // A press is ignored while a message is sending, while a recognition is running, or while a
    // press is already active.
    if (isSending || isRecognizingState.value || isPressingState.value) return
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED
    ) {
        // Without microphone permission, this press only asks for it. No state changes, so the
        // user has to press again once permission is granted.
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    // The unlimited capacity means trySend from the recorder callback never fails for lack of
    // room. It fails without an error only after the channel is closed.
    val frames = Channel<ByteArray>(Channel.UNLIMITED)
    // Completed by finishVoice with true for a cancel or false for a send. The sender completes it
    // with an exception when an upload fails.
    val release = CompletableDeferred<Boolean>()
    try {
        // If the recorder cannot start, the error shows in the status line and none of the press
        // state is set.
        recorder.start { frame ->
            frames.trySend(frame.bytes)
            liveAudioLevelState.value = frame.level
        }
    } catch (e: Exception) {
        voiceStatusState.value = e.message ?: "无法开始录音"
        return
    }
    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
    // The shared state is published only after recording has started, so a failed start leaves no
    // half-set press.
    activeFramesState.value = frames
    releaseSignalState.value = release
    isPressingState.value = true
    isCancellingState.value = false
    liveTranscriptState.value = ""
    voiceStatusState.value = "松开 发送"
    voiceSessionJobState.value = scope.launch {
        // Declared outside the try, so the catch can cancel the server stream once it exists.
        var streamId: String? = null
        try {
            // The stream id is the AI job's id. The job is what finish and result poll later.
            val id = onStartVoiceStream().aiJob.jobId.also { streamId = it }
            var index = 0
            // Chunks go in order; what piled up while one was in flight goes together in the next.
            var sendFailure: Exception? = null
            // A child coroutine, so it is cancelled along with the session job. Chunk indexes
            // start at 0 and go up by one per upload.
            val sender = launch {
                try {
                    for (first in frames) {
                        var chunk = first
                        // Frames that queued during the previous upload are joined into one chunk.
                        // If frames A, B and C waited while chunk 0 was in flight, chunk 1 is
                        // A+B+C.
                        while (true) chunk += frames.tryReceive().getOrNull() ?: break
                        val partial = onAppendVoiceStreamChunk(id, index++, chunk)
                        // A blank partial result keeps the previous transcript instead of wiping
                        // it.
                        if (partial.text.isNotBlank()) liveTranscriptState.value = partial.text
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    sendFailure = e
                    // Completing the signal with an exception makes the await below throw at once.
                    // If the finger had already been released, the signal is already complete, and
                    // the saved failure is rethrown after join instead.
                    release.completeExceptionally(e)
                }
            }
            // Suspends until release. Closing the channel afterwards lets the sender drain the
            // frames left in it and end its loop, and join waits until those last chunks are
            // uploaded before the stream is finished.
            val cancelled = release.await()
            frames.close()
            sender.join()
            sendFailure?.let { throw it }
            if (cancelled) {
                // On a cancel the server stream is cancelled and the session ends. The finally
                // block still resets the shared state.
                onCancelVoiceStream(id)
                return@launch
            }
            isRecognizingState.value = true
            var result = onFinishVoiceStream(id)
            // Finish may return before the job settles. The result is re-read every 300 ms until
            // the status is exactly "succeeded" or "failed".
            while (result.aiJob.status != "succeeded" && result.aiJob.status != "failed") {
                delay(300)
                result = onVoiceStreamResult(id)
            }
            val resolution = assistantVoiceErrorResolution(result)
            voiceStatusState.value = resolution.status.orEmpty()
            // Recognizing is cleared before the text is handed on, so the overlay is gone by the
            // time the text is sent.
            isRecognizingState.value = false
            resolution.textToSend?.let(onSendVoiceText)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On any failure the recorder is stopped if it is still running, the press is reset,
            // and the server stream is cancelled. A failure of that cancel call is ignored.
            if (recorder.isRecording) recorder.cancel()
            isPressingState.value = false
            voiceStatusState.value = e.message ?: "语音识别失败，请重试"
            streamId?.let { runCatching { onCancelVoiceStream(it) } }
        } finally {
            // Closing again is harmless if the channel is already closed. The holders are reset on
            // every exit path, cancellation included.
            frames.close()
            isRecognizingState.value = false
            activeFramesState.value = null
            liveAudioLevelState.value = 0f
        }
    }
}

/** Release: stop the microphone; the stream is finished and recognised, or cancelled when slid up. */
internal fun finishVoice(
    hapticFeedback: HapticFeedback,
    recorder: AndroidStreamingPcmRecorder,
    isPressingState: MutableState<Boolean>,
    isCancellingState: MutableState<Boolean>,
    voiceStatusState: MutableState<String>,
    releaseSignalState: MutableState<CompletableDeferred<Boolean>?>,
    context: Context,
    isRecognizingState: MutableState<Boolean>,
    cancelled: Boolean,
) {
    // Only the first release of a press acts. Later calls, or calls with no active press, do
    // nothing.
    if (!isPressingState.value) return
    // A cancel discards the recording and a normal release stops it. Either way no more frames
    // reach the channel.
    if (recorder.isRecording) { if (cancelled) recorder.cancel() else recorder.stop() }
    hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    isPressingState.value = false
    isCancellingState.value = false
    // On a normal release the overlay stays in its finalizing state until startVoice's session
    // clears the flag.
    isRecognizingState.value = !cancelled
    voiceStatusState.value = if (cancelled) "已取消" else ""
    // Completing the signal wakes the session waiting on it. If an upload failure already
    // completed it, this call has no effect.
    releaseSignalState.value?.complete(cancelled)
    // Cleared so that the next press has to create a new signal.
    releaseSignalState.value = null
}
