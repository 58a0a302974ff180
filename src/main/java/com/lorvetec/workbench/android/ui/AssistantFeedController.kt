/*
 * Keeps an assistant timeline held in a Compose state list in step with the server, using paged
 * HTTP requests plus a WebSocket for pushed events. updateLifecycle starts or cancels a one-second
 * loop. The loop first loads the latest page, then refreshes the unread summary, polls for newer
 * items while no socket is connected and the chat is visible, pings the socket and reconnects it
 * with growing backoff. lastCursor is the shared high-water mark: a socket event either appends
 * one item when its previous cursor matches, or starts a mutex-guarded pull that pages forward
 * from it. A changed deletion revision forces a full reload, and whenever the server reports the
 * feature disabled, the loop and the socket are stopped.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.api.HopuAssistantTimelineItemDTO
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Null, non-numeric and out-of-range cursor strings are all treated as cursor 0.
 */
private fun String?.cursorValue(): Long = this?.toLongOrNull() ?: 0L

/**
 * The first failure waits 1 s, the third 4 s, and the seventh and every later one 60 s; a count of
 * 0 or less is clamped to the first step.
 */
fun assistantSocketRetryDelayMillis(failureCount: Int): Long =
    longArrayOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L, 30_000L, 60_000L)
        .getOrElse((failureCount - 1).coerceAtLeast(0)) { 60_000L }

/**
 * Decides how a pushed message relates to the last cursor already applied.
 */
fun assistantCursorAction(
    lastCursor: Long,
    incomingCursor: String?,
    previousCursor: String?,
    hasMessage: Boolean,
): AssistantCursorAction {
    // A cursor at or below lastCursor has already been seen, so the event is stale or a duplicate.
    if (incomingCursor.cursorValue() <= lastCursor) return AssistantCursorAction.Ignore
    // Append only when the event directly follows what is held and carries its item: with
    // lastCursor 5, incoming "6" with previous "5" appends, while previous "4" means a gap and
    // asks for a pull.
    return if (previousCursor.cursorValue() == lastCursor && hasMessage) AssistantCursorAction.Append else AssistantCursorAction.Pull
}

/**
 * Notifications are built from the item's own fields only; chat items copy the embedded payload
 * and override its identity, role, content and cursor fields.
 */
fun assistantTimelineMessage(
    item: HopuAssistantTimelineItemDTO,
    onConfirmationState: (actionId: String, state: String) -> Unit = { _, _ -> },
): HopuAssistantMessageDTO {
    if (item.kind == "notification") {
        return HopuAssistantMessageDTO(
            id = item.id,
            role = "assistant",
            timelineKind = "notification",
            notificationType = item.notificationType,
            title = item.title,
            body = item.body,
            cardPayload = item.cardPayload,
            cursor = item.cursor,
            createdAt = item.createdAt,
        )
    }
    val message = item.messagePayload ?: HopuAssistantMessageDTO()
    val actionId = message.confirmation?.actionID
    // Reports the confirmation's state through the callback; any status other than confirmed or
    // cancelled, null included, is reported as "expired".
    if (actionId != null) {
        onConfirmationState(
            actionId,
            when (item.actionStatus) {
                "confirmed" -> "confirmed"
                "cancelled" -> "cancelled"
                else -> "expired"
            },
        )
    }
    // Any role other than "user" becomes "assistant", and missing content falls back to the
    // payload's reply, then to an empty string.
    return message.copy(
        id = item.id,
        role = if (item.role == "user") "user" else "assistant",
        content = item.content ?: message.reply.orEmpty(),
        timelineKind = "chat",
        cursor = item.cursor,
        createdAt = item.createdAt,
        actionStatus = item.actionStatus,
    )
}

/**
 * Yields the trimmed string at the key, or null when the key is absent, holds JSON null or is
 * blank.
 */
fun HopuAssistantMessageDTO.cardText(key: String): String? =
    cardPayload[key]
        ?.jsonPrimitive
        ?.contentOrNull
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

/**
 * A missing or blank "action" reads as "none".
 */
val HopuAssistantMessageDTO.notificationAction: String
    get() = cardText("action").orEmpty().ifBlank { "none" }

/**
 * The caller owns the message list and the confirmation map, which this class fills and clears;
 * the conversation id and the collecting status are reported back through the two callbacks.
 */
internal class AssistantFeedController(
    private val api: HopuApiClient,
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<HopuAssistantMessageDTO>,
    private val confirmationStates: SnapshotStateMap<String, String>,
    private val onConversationChange: (String?) -> Unit,
    private val onAwaitingCollectionChange: (Boolean) -> Unit,
) {
    var enabled by mutableStateOf(false)
        private set
    var hasUnread by mutableStateOf(false)
        private set
    var connected by mutableStateOf(false)
        private set
    var hasMoreOlder by mutableStateOf(false)
        private set
    var loadingOlder by mutableStateOf(false)
        private set

    private var loopJob: Job? = null
    /**
     * Becomes true only once a latest page has been fetched; until then each new loop retries the
     * full load.
     */
    private var loaded = false
    private var lastCursor: Long = 0
    private var olderCursor: String? = null
    private var deletedRevision: Long? = null
    /**
     * Set while refreshSummary reloads, because reloadLatest calls refreshSummary again and would
     * otherwise reload again.
     */
    private var reconcilingDeletion = false
    private var chatVisible = true
    private var foreground = true
    private var socket: WebSocket? = null
    /**
     * Wall-clock time before which the loop will not open a new socket.
     */
    private var nextSocketRetryAtMillis: Long = 0
    private var socketRetryFailureCount: Int = 0
    /**
     * Serialises forward pulls so the loop, socket events and lifecycle calls never page forward
     * at the same time.
     */
    private val pullMutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Going to the background cancels the loop and closes the socket. In the foreground the loop
     * is ensured, and when the chat becomes visible again it catches up and marks everything read
     * through lastCursor.
     */
    fun updateLifecycle(isChatVisible: Boolean, isForeground: Boolean) {
        val becameVisible = !chatVisible && isChatVisible
        chatVisible = isChatVisible
        foreground = isForeground
        if (!isForeground) {
            loopJob?.cancel()
            loopJob = null
            disconnectSocket()
            return
        }
        ensureLoop()
        if (becameVisible && enabled) {
            scope.launch {
                pullNewerUntilCaughtUp()
                markRead(lastCursor.toString())
            }
        }
    }

    /**
     * The loop stays stopped until updateLifecycle is called again with foreground true.
     */
    fun stop() {
        loopJob?.cancel()
        loopJob = null
        disconnectSocket()
    }

    fun advanceCursor(value: String?) {
        // Only ever moves the cursor forward.
        lastCursor = max(lastCursor, value.cursorValue())
    }

    suspend fun clearTimeline() {
        // If this call throws, nothing local has changed yet; on success, later items at or below
        // the cleared cursor are ignored.
        val result = api.clearAssistantTimeline()
        lastCursor = result.clearedCursor.cursorValue()
        olderCursor = null
        hasMoreOlder = false
        hasUnread = false
        messages.clear()
        confirmationStates.clear()
        onConversationChange(null)
        onAwaitingCollectionChange(false)
    }

    /**
     * Returns how many items were prepended; it returns 0 without a request when there is no older
     * cursor, a load is already running or the server reported no more. Items whose ids are
     * already shown are skipped, and a failed request propagates after loadingOlder is reset.
     */
    suspend fun loadOlder(): Int {
        val cursor = olderCursor ?: return 0
        if (loadingOlder || !hasMoreOlder) return 0
        loadingOlder = true
        try {
            val response = api.assistantTimeline(beforeCursor = cursor, limit = 10)
            val existing = messages.mapNotNull { it.id }.toSet()
            val newMessages = response.items.filter { it.id !in existing }.timelineMessages()
            if (newMessages.isNotEmpty()) messages.addAll(0, newMessages)
            // Keeps the previous anchor when the server returns none.
            olderCursor = response.olderCursor ?: olderCursor
            hasMoreOlder = response.hasMoreOlder
            return newMessages.size
        } finally {
            loadingOlder = false
        }
    }

    private fun ensureLoop() {
        // The first run loads the latest page, and later runs pull newer items instead. All timers
        // start at 0, so the first tick refreshes, polls and pings at once.
        if (loopJob?.isActive == true || !foreground) return
        loopJob = scope.launch {
            if (!loaded) loaded = reloadLatest()
            else {
                if (enabled) pullNewerUntilCaughtUp()
                refreshSummary()
            }
            var refreshMillis = 0L
            var pingMillis = 0L
            var pullMillis = 0L
            while (isActive && foreground) {
                val now = System.currentTimeMillis()
                if (enabled && socket == null && now >= nextSocketRetryAtMillis) connectSocket()
                // The summary is refreshed every 60 s while the socket is connected or the chat is
                // visible, and otherwise every 30 s.
                val refreshInterval = if (connected || chatVisible) 60_000L else 30_000L
                if (now - refreshMillis >= refreshInterval) {
                    refreshSummary()
                    refreshMillis = now
                }
                // HTTP polling every 10 s runs only while the socket is not connected and the chat
                // is visible.
                if (enabled && !connected && chatVisible && now - pullMillis >= 10_000L) {
                    pullNewerUntilCaughtUp()
                    pullMillis = now
                }
                if (connected && now - pingMillis >= 25_000L) {
                    socket?.send("{\"type\":\"ping\"}")
                    pingMillis = now
                }
                delay(1_000L)
            }
        }
    }

    /**
     * Returns true whenever a page was fetched, even when the feature is disabled, so loaded is
     * set. The shown list is replaced only when the page has items, the server has a read cursor
     * above 0 or nothing is shown yet, so an empty reply does not wipe the shown messages.
     */
    private suspend fun reloadLatest(): Boolean {
        val snapshot = runCatching { api.assistantTimeline(limit = 10) }.getOrNull()
        if (snapshot != null) {
            enabled = snapshot.enabled
            val messages = snapshot.items.timelineMessages()
            if (messages.isNotEmpty() || snapshot.readThroughCursor.cursorValue() > 0 || this.messages.isEmpty()) {
                this.messages.clear()
                confirmationStates.clear()
                this.messages.addAll(snapshot.items.timelineMessages())
            }
            deletedRevision = snapshot.deletedRevision
            // Assigned rather than maxed, so a reload can move the cursor backward.
            lastCursor = (snapshot.newerCursor ?: snapshot.readThroughCursor).cursorValue()
            olderCursor = snapshot.olderCursor
            hasMoreOlder = snapshot.hasMoreOlder
            updateConversation(snapshot.items)
            if (!snapshot.enabled) { stop(); return true }
            if (chatVisible) markRead(snapshot.readThroughCursor)
        }
        // Runs even when the page request failed.
        refreshSummary()
        return snapshot != null
    }

    private suspend fun refreshSummary() {
        if (!foreground) return
        val summary = runCatching { api.assistantTimelineSummary() }.getOrNull() ?: return
        enabled = summary.enabled
        hasUnread = summary.enabled && summary.hasUnread
        if (!summary.enabled) { stop(); return }
        // An unknown revision, as well as a changed one, triggers a full reload; otherwise a
        // visible chat pulls when the server's latest cursor is ahead.
        val knownDeletedRevision = deletedRevision
        if (!reconcilingDeletion && (
                knownDeletedRevision == null || summary.deletedRevision != knownDeletedRevision
            )
        ) {
            reconcilingDeletion = true
            try { reloadLatest() } finally { reconcilingDeletion = false }
            return
        }
        if (chatVisible && summary.latestCursor.cursorValue() > lastCursor) pullNewerUntilCaughtUp()
    }

    /**
     * Pages forward 50 items at a time until the server reports no more newer items, a request
     * fails, the feature is disabled, or the app leaves the foreground or the loop is cancelled.
     */
    private suspend fun pullNewerUntilCaughtUp() {
        pullMutex.withLock {
            if (!foreground) return
            var cursor = lastCursor.toString()
            while (isActiveScope()) {
                val response = runCatching {
                    api.assistantTimeline(afterCursor = cursor, limit = 50)
                }.getOrNull() ?: break
                enabled = response.enabled
                if (!response.enabled) { stop(); break }
                appendItems(response.items)
                response.newerCursor?.let {
                    lastCursor = max(lastCursor, it.cursorValue())
                    cursor = it
                } ?: run { lastCursor = max(lastCursor, response.readThroughCursor.cursorValue()) }
                if (chatVisible && response.items.isNotEmpty()) markRead(response.readThroughCursor)
                if (!response.hasMoreNewer) break
            }
        }
    }

    /**
     * A null loopJob counts as active, so pulls started outside the loop still run.
     */
    private fun isActiveScope(): Boolean =
        foreground && loopJob?.isCancelled != true

    private fun connectSocket() {
        if (!enabled || !foreground || socket != null) return
        // The socket is stored at once, but connected becomes true only on a "connected" event;
        // frames that fail to decode are dropped, and each callback hands its work back to the
        // scope.
        socket = api.assistantWebSocket(object : WebSocketListener() {
            override fun onMessage(socket: WebSocket, text: String) {
                val event = runCatching {
                    json.decodeFromString(AssistantSocketEvent.serializer(), text)
                }.getOrNull() ?: return
                scope.launch { handleSocketEvent(event) }
            }

            override fun onFailure(socket: WebSocket, t: Throwable, response: Response?) {
                scope.launch { socketEnded(socket) }
            }

            override fun onClosing(socket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with the normal close code 1000.
                socket.close(1000, null)
                scope.launch { socketEnded(socket) }
            }

            override fun onClosed(socket: WebSocket, code: Int, reason: String) {
                scope.launch { socketEnded(socket) }
            }
        })
    }

    private fun disconnectSocket() {
        // A deliberate disconnect also resets the backoff, so the next connection is tried without
        // waiting.
        socket?.close(1001, "background or disabled")
        socket = null
        connected = false
        resetSocketRetry()
    }

    private fun socketEnded(finishedSocket: WebSocket) {
        // Sockets already replaced or closed by disconnectSocket are ignored; since onClosing and
        // onClosed both end up here, only the first counts as a failure.
        if (socket !== finishedSocket) return
        socket = null
        connected = false
        scheduleSocketRetry()
    }

    /**
     * Three failures in a row delay the next attempt by 4 s.
     */
    private fun scheduleSocketRetry() {
        socketRetryFailureCount += 1
        nextSocketRetryAtMillis = System.currentTimeMillis() +
            assistantSocketRetryDelayMillis(socketRetryFailureCount)
    }

    private fun resetSocketRetry() {
        socketRetryFailureCount = 0
        nextSocketRetryAtMillis = 0
    }

    private suspend fun handleSocketEvent(event: AssistantSocketEvent) {
        when (event.type) {
            "connected" -> {
                connected = true
                resetSocketRetry()
                // A changed deletion revision means history was edited; reload instead of pulling newer items.
                val knownDeletedRevision = deletedRevision
                // A reload needs both revisions to be known and different; otherwise a server
                // cursor ahead of lastCursor starts a pull.
                if (knownDeletedRevision != null &&
                    event.deletedRevision != null &&
                    event.deletedRevision != knownDeletedRevision
                ) {
                    reloadLatest(); return
                }
                if (event.latestCursor.cursorValue() > lastCursor) {
                    pullNewerUntilCaughtUp(); return
                }
            }
            "message_created" -> when (assistantCursorAction(
                lastCursor,
                event.cursor,
                event.prevCursor,
                event.message != null,
            )) {
                AssistantCursorAction.Append -> {
                    val item = event.message ?: return
                    val eventCursor = event.cursor.cursorValue()
                    // Assigned directly, because an Append result guarantees the event cursor is
                    // above lastCursor.
                    appendItems(listOf(item)); lastCursor = eventCursor
                    // Notifications are marked read right away while the chat is visible; otherwise they flag unread.
                    if (item.kind == "notification") {
                        if (chatVisible) markRead(null, listOf(item.id))
                        else hasUnread = true
                    }
                }
                AssistantCursorAction.Pull -> pullNewerUntilCaughtUp()
                else -> Unit
            }
            "read_state_changed" -> event.hasUnread?.let { hasUnread = enabled && it }
            "message_deleted" -> {
                val id = event.id ?: return
                // Recording the new revision keeps the next summary or "connected" event from
                // forcing a reload for this deletion.
                removeMessage(id); event.deletedRevision?.let { deletedRevision = it }
                event.hasUnread?.let { hasUnread = enabled && it }
            }
        }
    }

    private fun removeMessage(id: String) {
        messages.removeAll { message ->
            message.id == id
        }
    }

    /**
     * Does nothing when there is nothing to mark; a failed request leaves hasUnread unchanged.
     */
    private suspend fun markRead(cursor: String?, ids: List<String> = emptyList()) {
        if (cursor == null && ids.isEmpty()) return
        val summary = runCatching { api.markAssistantTimelineRead(cursor, ids) }.getOrNull() ?: return
        hasUnread = enabled && summary.hasUnread
    }

    private fun appendItems(items: List<HopuAssistantTimelineItemDTO>) {
        val existing = messages.mapNotNull { it.id }.toSet()
        // Only items not shown yet are read, so that a repeated item doesn't reset a live confirmation.
        val newMessages = items.filter { it.id !in existing }.timelineMessages()
        if (newMessages.isEmpty()) return
        // The conversation is taken from the whole batch, repeated items included, but only when
        // at least one item was new.
        messages.addAll(newMessages); updateConversation(items)
    }

    /**
     * Converting items also writes their confirmation states into the shared map.
     */
    private fun List<HopuAssistantTimelineItemDTO>.timelineMessages(): List<HopuAssistantMessageDTO> =
        map { item ->
            assistantTimelineMessage(item) { confirmationId, state ->
                confirmationStates[confirmationId] = state
            }
        }

    private fun updateConversation(items: List<HopuAssistantTimelineItemDTO>) {
        // The last chat item in the batch decides the conversation, using its own id before the
        // payload's, and whether collection is awaited; a batch without chat items changes
        // neither.
        val latestChat = items.lastOrNull { it.kind == "chat" } ?: return
        onConversationChange(latestChat.conversationId ?: latestChat.messagePayload?.conversationId)
        onAwaitingCollectionChange(latestChat.messagePayload?.status == "collecting")
    }
}
