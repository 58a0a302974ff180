/*
 * Keeps a Compose-observable assistant timeline in sync with the server by combining a
 * once-per-second polling loop with an optional WebSocket for live events. ensureLoop starts a
 * coroutine that loads the latest page first, then refreshes the summary, pulls newer pages while
 * the socket is down, reconnects the socket with backoff and sends pings. Polling and socket
 * events both feed pullNewerUntilCaughtUp, which a mutex serializes, and appendItems, which drops
 * ids already shown. lastCursor is the shared high-water mark, and deletedRevision detects
 * server-side deletions that force a full reload. Callers must report visibility and foreground
 * changes through updateLifecycle, because leaving the foreground cancels the loop and closes the
 * socket.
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
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The caller owns messages and confirmationStates, and this class mutates both in place. The
 * callbacks report the newest chat item's conversation id (null after clearing) and whether that
 * chat's payload status is "collecting".
 */
internal class AssistantFeedController(
    private val api: HopuApiClient,
    private val scope: CoroutineScope,
    private val messages: SnapshotStateList<HopuAssistantMessageDTO>,
    private val confirmationStates: SnapshotStateMap<String, String>,
    private val onConversationChange: (String?) -> Unit,
    private val onAwaitingCollectionChange: (Boolean) -> Unit,
) {
    /**
     * Set from every timeline, summary and pull response; when the server reports false, stop()
     * ends the loop and socket.
     */
    var enabled by mutableStateOf(false)
        private set
    /**
     * Always forced to false while enabled is false.
     */
    var hasUnread by mutableStateOf(false)
        private set
    /**
     * Becomes true only when the socket delivers a "connected" event, not when the socket is
     * opened.
     */
    var connected by mutableStateOf(false)
        private set
    var hasMoreOlder by mutableStateOf(false)
        private set
    var loadingOlder by mutableStateOf(false)
        private set

    private var loopJob: Job? = null
    /**
     * Stays false until reloadLatest gets a response, so a failed first load is retried the next
     * time ensureLoop starts the loop.
     */
    private var loaded = false
    private var lastCursor: Long = 0
    private var olderCursor: String? = null
    /**
     * Null until the first snapshot arrives; refreshSummary treats null as a mismatch and reloads.
     */
    private var deletedRevision: Long? = null
    /**
     * Breaks the cycle reloadLatest → refreshSummary → reloadLatest while a deletion is being
     * reconciled.
     */
    private var reconcilingDeletion = false
    private var chatVisible = true
    private var foreground = true
    private var socket: WebSocket? = null
    /**
     * A value of 0 means the loop may reconnect the socket immediately.
     */
    private var nextSocketRetryAtMillis: Long = 0
    private var socketRetryFailureCount: Int = 0
    private val pullMutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * becameVisible is computed before chatVisible is overwritten. Returning to the foreground
     * only restarts the loop if it is not already running. On a hidden→visible change with the
     * feed enabled, it catches up and then marks everything through lastCursor as read.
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
     * loaded is left untouched, so a later ensureLoop pulls newer items instead of reloading.
     */
    fun stop() {
        loopJob?.cancel()
        loopJob = null
        disconnectSocket()
    }

    /**
     * The cursor only moves forward: with lastCursor 42, the value "40" leaves it at 42 and "57"
     * raises it to 57.
     */
    fun advanceCursor(value: String?) {
        lastCursor = max(lastCursor, cursorValue(value))
    }

    /**
     * API failures propagate before any local state changes. On success, lastCursor is set to the
     * cleared cursor rather than taking the max, so it may move backwards.
     */
    suspend fun clearTimeline() {
        val result = api.clearAssistantTimeline()
        lastCursor = cursorValue(result.clearedCursor)
        olderCursor = null
        hasMoreOlder = false
        hasUnread = false
        messages.clear()
        confirmationStates.clear()
        onConversationChange(null)
        onAwaitingCollectionChange(false)
    }

    /**
     * Returns the count of messages prepended, or 0 when no older cursor exists, a load is running
     * or the server reported no more. Messages go in at index 0 to stay oldest-first. An API
     * exception propagates, but finally still clears loadingOlder.
     */
    suspend fun loadOlder(): Int {
        val cursor = olderCursor ?: return 0
        if (loadingOlder || !hasMoreOlder) return 0
        loadingOlder = true
        try {
            val response = api.assistantTimeline(beforeCursor = cursor, limit = 10)
            val existing = messages.mapNotNull { it.id }.toSet()
            val newMessages = response.items.timelineMessages().filter { it.id !in existing }
            if (newMessages.isNotEmpty()) messages.addAll(0, newMessages)
            // A null olderCursor in the response keeps the previous one.
            olderCursor = response.olderCursor ?: olderCursor
            hasMoreOlder = response.hasMoreOlder
            return newMessages.size
        } finally {
            loadingOlder = false
        }
    }

    /**
     * The timers start at 0, so on the first pass every due action runs at once. The 1 s tick
     * means each interval can run up to about a second late.
     */
    private fun ensureLoop() {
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
                // The summary refreshes every 60 s while connected or visible, otherwise every 30
                // s.
                val refreshInterval = if (connected || chatVisible) 60_000L else 30_000L
                if (now - refreshMillis >= refreshInterval) {
                    refreshSummary()
                    refreshMillis = now
                }
                // Polling for newer items replaces the socket only while the feed is enabled,
                // disconnected and visible.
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
     * Returns false only when the request fails, and true even when the feed turns out to be
     * disabled.
     */
    private suspend fun reloadLatest(): Boolean {
        val snapshot = runCatching { api.assistantTimeline(limit = 10) }.getOrNull()
        if (snapshot != null) {
            enabled = snapshot.enabled
            val messages = snapshot.items.timelineMessages()
            // An empty snapshot with no read position leaves local messages in place unless the
            // list is already empty.
            if (messages.isNotEmpty() || cursorValue(snapshot.readThroughCursor) > 0 || this.messages.isEmpty()) {
                this.messages.clear()
                confirmationStates.clear()
                // Mapping again after confirmationStates.clear() rewrites the confirmation states
                // that the first mapping recorded.
                this.messages.addAll(snapshot.items.timelineMessages())
            }
            deletedRevision = snapshot.deletedRevision
            // lastCursor is reset rather than taking the max, because the whole list was just
            // replaced.
            lastCursor = cursorValue(snapshot.newerCursor ?: snapshot.readThroughCursor)
            olderCursor = snapshot.olderCursor
            hasMoreOlder = snapshot.hasMoreOlder
            updateConversation(snapshot.items)
            if (!snapshot.enabled) { stop(); return true }
            if (chatVisible) markRead(snapshot.readThroughCursor)
        }
        refreshSummary()
        return snapshot != null
    }

    private suspend fun refreshSummary() {
        if (!foreground) return
        val summary = runCatching { api.assistantTimelineSummary() }.getOrNull() ?: return
        enabled = summary.enabled
        hasUnread = summary.enabled && summary.hasUnread
        if (!summary.enabled) { stop(); return }
        val knownDeletedRevision = deletedRevision
        // A deletion revision that is unknown or changed triggers a full reload. The reload's own
        // refreshSummary sees reconcilingDeletion and goes straight to the cursor check.
        if (!reconcilingDeletion && (
                knownDeletedRevision == null || summary.deletedRevision != knownDeletedRevision
            )
        ) {
            reconcilingDeletion = true
            try { reloadLatest() } finally { reconcilingDeletion = false }
            return
        }
        if (chatVisible && cursorValue(summary.latestCursor) > lastCursor) pullNewerUntilCaughtUp()
    }

    /**
     * The mutex keeps the loop and socket events from fetching the same pages twice at once. Pages
     * of 50 are fetched until hasMoreNewer is false, a request fails, the feed is disabled or the
     * app leaves the foreground.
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
                    lastCursor = max(lastCursor, cursorValue(it))
                    cursor = it
                } ?: run { lastCursor = max(lastCursor, cursorValue(response.readThroughCursor)) }
                // Items are marked read only when the chat is visible and something new arrived.
                if (chatVisible && response.items.isNotEmpty()) markRead(response.readThroughCursor)
                if (!response.hasMoreNewer) break
            }
        }
    }

    /**
     * Returns true while loopJob is null, so a pull launched from updateLifecycle can still
     * proceed.
     */
    private fun isActiveScope(): Boolean =
        foreground && loopJob?.isCancelled != true

    private fun connectSocket() {
        if (!enabled || !foreground || socket != null) return
        // socket is assigned at once so the loop's null check blocks a second connect. Each
        // listener callback hands off to scope.launch, so state changes run in the scope rather
        // than on the socket thread.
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
                // Answers the server's close with a normal close code before treating the socket
                // as ended.
                socket.close(1000, null)
                scope.launch { socketEnded(socket) }
            }

            override fun onClosed(socket: WebSocket, code: Int, reason: String) {
                scope.launch { socketEnded(socket) }
            }
        })
    }

    private fun disconnectSocket() {
        socket?.close(1001, "background or disabled")
        socket = null
        connected = false
        resetSocketRetry()
    }

    private fun socketEnded(finishedSocket: WebSocket) {
        // The identity check turns onClosing followed by onClosed into one retry. It also ignores
        // callbacks from a socket already replaced or dropped by disconnectSocket, so an
        // intentional close schedules no retry.
        if (socket !== finishedSocket) return
        socket = null
        connected = false
        scheduleSocketRetry()
    }

    private fun scheduleSocketRetry() {
        socketRetryFailureCount += 1
        // The delay comes from the running failure count, which a successful "connected" event
        // resets.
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
                if (knownDeletedRevision != null &&
                    event.deletedRevision != null &&
                    event.deletedRevision != knownDeletedRevision
                ) {
                    reloadLatest(); return
                }
                // If the server is ahead when the socket connects, pulling closes any gap left
                // while disconnected.
                if (cursorValue(event.latestCursor) > lastCursor) {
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
                    val eventCursor = cursorValue(event.cursor)
                    // lastCursor is set directly to the event cursor, as assistantCursorAction
                    // chose Append for it.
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
                // Every message linked to the id is removed, and the new revision is stored so
                // refreshSummary will not reload for it.
                removeMessage(id); event.deletedRevision?.let { deletedRevision = it }
                event.hasUnread?.let { hasUnread = enabled && it }
            }
        }
    }

    /**
     * The id is matched against the message id, a kanban notification id, a notification id and
     * every file's stableKey.
     */
    private fun removeMessage(id: String) {
        messages.removeAll { message ->
            message.id == id || message.kanbanSession?.notificationId == id ||
                message.notification?.id == id ||
                message.files?.any { it.stableKey == id } == true
        }
    }

    private suspend fun markRead(cursor: String?, ids: List<String> = emptyList()) {
        // With neither a cursor nor ids there is nothing to send, and a failed request leaves
        // hasUnread unchanged.
        if (cursor == null && ids.isEmpty()) return
        val summary = runCatching { api.markAssistantTimelineRead(cursor, ids) }.getOrNull() ?: return
        hasUnread = enabled && summary.hasUnread
    }

    private fun appendItems(items: List<HopuAssistantTimelineItemDTO>) {
        val existing = messages.mapNotNull { it.id }.toSet()
        // Messages with a null id never appear in existing, so they are always appended.
        val newMessages = items.timelineMessages().filter { it.id !in existing }
        if (newMessages.isEmpty()) return
        // The conversation callbacks see all incoming items, but only when at least one new
        // message was added.
        messages.addAll(newMessages); updateConversation(items)
    }

    /**
     * Mapping also records each item's confirmation state into confirmationStates, even for items
     * later dropped as duplicates.
     */
    private fun List<HopuAssistantTimelineItemDTO>.timelineMessages(): List<HopuAssistantMessageDTO> =
        map { item ->
            assistantTimelineMessage(item) { confirmationId, state ->
                confirmationStates[confirmationId] = state
            }
        }

    private fun updateConversation(items: List<HopuAssistantTimelineItemDTO>) {
        // Only the last "chat" item counts, and without one neither callback fires. Its
        // conversationId falls back to the payload's.
        val latestChat = items.lastOrNull { it.kind == "chat" } ?: return
        onConversationChange(latestChat.conversationId ?: latestChat.messagePayload?.conversationId)
        onAwaitingCollectionChange(latestChat.messagePayload?.status == "collecting")
    }
}
