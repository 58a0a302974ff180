/*
 * Holds the signed-in user, tenant choice and panoramic sync progress as Compose-observable state,
 * and backs them with the API client, an encrypted token store and a private preferences file.
 * Login calls go through runBusy, which lets one operation run at a time and turns any thrown
 * error into errorMessage; applyLoginResponse then either asks for a tenant or stores the token
 * and user. Construction registers the auth-expired handler and restores a saved session, which
 * validateRestoredSession must later confirm with a server call. The panoramic maps are keyed by
 * flow id and filled by the candidate, track and job-status calls; they are wiped on every sign-in
 * and sign-out.
 */
package com.lorvetec.workbench.android.session

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuApiException
import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.api.HopuAuthUser
import com.lorvetec.workbench.android.api.HopuClinicMembership
import com.lorvetec.workbench.android.api.HopuCodeRequestResponse
import com.lorvetec.workbench.android.api.HopuLoginResponse
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuPanoramicSyncJobDTO
import com.lorvetec.workbench.android.api.HopuPanoramicTrackBatchItemDTO
import com.lorvetec.workbench.android.api.HopuPanoramicTrackBatchResponseDTO
import com.lorvetec.workbench.android.api.HopuPanoramicTrackDTO
import com.lorvetec.workbench.android.audio.RecordingUploadStore
import com.lorvetec.workbench.android.push.TaskPushRegistrar
import com.lorvetec.workbench.android.push.TaskPushRouteStore
import java.io.File
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * The Context is used only to reach the application context and its files, so holding this object
 * does not keep an Activity alive.
 */
class AppSession(
    context: Context,
    val api: HopuApiClient = HopuApiClient(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    var user by mutableStateOf<HopuAuthUser?>(null)
        private set
    var tenantChoices by mutableStateOf<List<HopuClinicMembership>>(emptyList())
        private set
    var selectionTicket by mutableStateOf<String?>(null)
        private set
    var isBusy by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var isRestoringStoredSession by mutableStateOf(false)
        private set

    private val appContext = context.applicationContext
    // This one preferences file holds the user, the session expiry and the chat snapshot, so
    // clearing it removes all three at once.
    private val prefs = context.getSharedPreferences("hopu_session", Context.MODE_PRIVATE)
    private val secureTokenStore = SecureTokenStore(context.applicationContext)
    private val recordingUploadStore = RecordingUploadStore(context.applicationContext)

    // Flow-id-keyed runtime caches read by the UI; changes to the revision counter below tell
    // observers to restart track polling.
    val panoramicJobsByFlowId = mutableStateMapOf<String, HopuPanoramicSyncJobDTO>()
    val panoramicCandidatePreviewsByFlowId = mutableStateMapOf<String, HopuPanoramicCandidatePreviewDTO>()
    val panoramicCandidateLoadingFlowIds = mutableStateListOf<String>()
    val panoramicTracksByFlowId = mutableStateMapOf<String, HopuPanoramicTrackDTO>()
    var panoramicTrackPollingRevision by mutableStateOf(0)
        private set
    var activePanoramicCandidateOperation by mutableStateOf<HopuPanoramicCandidateOperation?>(null)
        private set

    init {
        // The handler is registered before the restore so an expiry reported during any later call
        // clears the restored session.
        api.setAuthenticationExpiredHandler { expireAuthentication() }
        restoreStoredSession()
    }

    suspend fun passwordLogin(phone: String, password: String) {
        runBusy(clearPendingPushRouteOnFailure = true) {
            applyLoginResponse(api.passwordLogin(phone.trim(), password))
        }
    }

    suspend fun codeLogin(phone: String, code: String, password: String?, passwordConfirm: String?) {
        runBusy(clearPendingPushRouteOnFailure = true) {
            applyLoginResponse(
                api.codeLogin(
                    phone = phone.trim(),
                    code = code.trim(),
                    password = password?.takeIf { it.isNotBlank() },
                    passwordConfirm = passwordConfirm?.takeIf { it.isNotBlank() },
                ),
            )
        }
    }

    suspend fun requestLoginCode(phone: String): HopuCodeRequestResponse? =
        runBusy { api.requestLoginCode(phone.trim()) }

    suspend fun selectTenant(tenantId: String) {
        runBusy(clearPendingPushRouteOnFailure = true) {
            // If there is no ticket, the block returns Unit early, so runBusy reports success
            // while errorMessage carries the re-login prompt.
            val ticket = selectionTicket ?: run {
                errorMessage = "请重新登录"
                return@runBusy
            }
            applyLoginResponse(api.selectTenant(ticket, tenantId))
        }
    }

    // Each returns whether the sign-in went through: runBusy clears errorMessage before the call, and
    // any refusal, including applyLoginResponse's, sets it.
    suspend fun login(phone: String, password: String): Boolean {
        passwordLogin(phone, password)
        return errorMessage == null
    }

    suspend fun loginWithCode(phone: String, code: String, password: String? = null): Boolean {
        codeLogin(phone, code, password, password)
        return errorMessage == null
    }

    // The send button shows the new-password fields only for this exact message.
    suspend fun sendLoginCode(phone: String): String? =
        requestLoginCode(phone)?.let { if (it.requiresPasswordSetup) "短信验证码已发送" else "验证码已发送" }

    suspend fun selectLoginTenant(tenant: HopuClinicMembership) = selectTenant(tenant.tenantId)

    fun reportError(message: String) {
        errorMessage = message
    }

    suspend fun switchTenant(tenantId: String) {
        runBusy {
            applyLoginResponse(api.switchTenant(tenantId))
        }
    }

    // Returns true only when the API call completes; a busy session or any thrown error gives null
    // from runBusy, which compares unequal to true.
    suspend fun changePassword(oldPassword: String, newPassword: String, confirm: String): Boolean =
        runBusy {
            api.changePassword(oldPassword, newPassword, confirm)
            true
        } == true

    suspend fun resetPassword(phone: String, code: String, newPassword: String, confirm: String): Boolean =
        runBusy {
            api.resetPassword(phone, code, newPassword, confirm)
            true
        } == true

    fun logout() {
        clearLocalAuthentication(null)
    }

    fun expireAuthentication() {
        // Skips work when nothing is signed in, so repeated expiry callbacks after a logout do not
        // bring back the expiry message.
        if (user == null && secureTokenStore.read() == null) return
        clearLocalAuthentication("登录已失效，请重新登录")
    }

    // Clears the in-memory token, the stored token and every preference key, including the chat
    // snapshot. It then resets the observable state and the pending push route.
    private fun clearLocalAuthentication(message: String?) {
        api.clearAccessToken()
        secureTokenStore.clear()
        prefs.edit().clear().apply()
        user = null
        tenantChoices = emptyList()
        selectionTicket = null
        isRestoringStoredSession = false
        errorMessage = message
        TaskPushRouteStore.clear(appContext)
        clearPanoramicRuntimeState()
    }

    private fun clearPanoramicRuntimeState() {
        panoramicJobsByFlowId.clear()
        panoramicCandidatePreviewsByFlowId.clear()
        panoramicCandidateLoadingFlowIds.clear()
        panoramicTracksByFlowId.clear()
        panoramicTrackPollingRevision = 0
        activePanoramicCandidateOperation = null
    }

    // Only the panoramic caches and the candidate operation are dropped; the signed-in user and
    // token stay in place.
    fun reset() {
        clearPanoramicRuntimeState()
    }

    suspend fun logoutWithPushDevice() {
        // Deactivation runs first, while the API client still has its access token.
        TaskPushRegistrar.deactivate(appContext, api)
        logout()
    }

    fun clearError() {
        errorMessage = null
    }

    suspend fun restoreActivePanoramicJobs() {
        // A failed fetch leaves the current job map as it is; only a successful result replaces
        // it.
        runCatching { api.activeVisitFlowFullMouthSyncJobs() }
            .onSuccess { jobs -> replaceActivePanoramicJobs(jobs) }
    }

    fun replaceActivePanoramicJobs(jobs: List<HopuPanoramicSyncJobDTO>) {
        // Terminal or expired jobs and jobs without a flow id are dropped. When two jobs share a
        // flow id, the later one in the list wins.
        panoramicJobsByFlowId.clear()
        jobs
            .filter { job -> job.shouldKeepPolling() && job.flowId.isNotBlank() }
            .forEach { job -> panoramicJobsByFlowId[job.flowId] = job }
    }

    suspend fun startPanoramicCandidates(flowId: String, beforeDate: String? = null) {
        // The loading list acts as a set, and the finally block removes the flow id even when the
        // call throws. The cached preview is dropped and the revision bumped only after a
        // successful start.
        if (!panoramicCandidateLoadingFlowIds.contains(flowId)) {
            panoramicCandidateLoadingFlowIds.add(flowId)
        }
        try {
            api.startVisitFlowFullMouthCandidates(flowId, beforeDate)
            panoramicCandidatePreviewsByFlowId.remove(flowId)
            panoramicTrackPollingRevision += 1
        } finally {
            panoramicCandidateLoadingFlowIds.remove(flowId)
        }
    }

    suspend fun refreshPanoramicTrack(flowId: String): HopuPanoramicTrackDTO {
        val track = api.visitFlowFullMouthTrack(flowId)
        panoramicTracksByFlowId[flowId] = track
        return track
    }

    suspend fun refreshPanoramicTracks(flowIds: List<String>): HopuPanoramicTrackBatchResponseDTO {
        // For example [" b", "a", "", "a"] becomes ["a", "b"]; trimming happens before dedup, so
        // padded copies of one id collapse.
        val distinctFlowIds = flowIds
            .mapNotNull { flowId -> flowId.trim().takeIf { it.isNotEmpty() } }
            .distinct()
            .sorted()
        require(distinctFlowIds.isNotEmpty()) { "flowIds must not be empty" }

        val items = mutableListOf<HopuPanoramicTrackBatchItemDTO>()
        var nextRefreshAfterSeconds = Int.MAX_VALUE
        // Each request carries at most 50 ids, so 120 ids make three calls of 50, 50 and 20. An
        // exception from any chunk propagates before the cache is touched.
        distinctFlowIds.chunked(50).forEach { chunk ->
            val response = api.visitFlowFullMouthTracks(chunk)
            items += response.items
            nextRefreshAfterSeconds = minOf(nextRefreshAfterSeconds, response.nextRefreshAfterSeconds)
        }

        // Items with any other status leave their cached track unchanged.
        items.forEach { item ->
            when {
                item.status == "ok" && item.track != null -> panoramicTracksByFlowId[item.flowId] = item.track
                item.status == "missing" -> panoramicTracksByFlowId.remove(item.flowId)
            }
        }
        return HopuPanoramicTrackBatchResponseDTO(
            items = items,
            nextRefreshAfterSeconds = if (nextRefreshAfterSeconds == Int.MAX_VALUE) 30 else nextRefreshAfterSeconds,
        )
    }

    fun panoramicTrack(flowId: String?): HopuPanoramicTrackDTO? =
        flowId?.takeIf { it.isNotBlank() }?.let { panoramicTracksByFlowId[it] }

    suspend fun loadPanoramicCandidatesFromTrack(flowId: String): HopuPanoramicCandidatePreviewDTO {
        // Fetches the track first, which also refreshes the cache, so the stage and job id checked
        // below are current.
        val track = refreshPanoramicTrack(flowId)
        val candidatesJobId = track.candidatesJobId
        if (track.stage != "awaiting_selection" || candidatesJobId.isNullOrBlank()) {
            throw IllegalStateException("全景片候选尚未就绪，请稍后重试")
        }
        val preview = api.visitFlowFullMouthCandidatesJob(flowId, candidatesJobId)
        // Guards against a candidate job that belongs to a different flow than the one requested.
        if (preview.flowId != flowId) throw IllegalStateException("候选全景片与当前患者不匹配，请刷新后重试")
        // An empty preview is returned but not cached, so an earlier non-empty preview for the
        // flow stays visible.
        if (preview.candidates.isNotEmpty()) {
            panoramicCandidatePreviewsByFlowId[flowId] = preview
        }
        return preview
    }

    @Throws(HopuApiException::class)
    suspend fun initiatePanoramicSync(
        flowId: String,
        consultationDecision: String? = null,
        consultantUserId: String? = null,
        onAdvanced: suspend () -> Unit = {},
    ) {
        if (!panoramicCandidateLoadingFlowIds.contains(flowId)) {
            panoramicCandidateLoadingFlowIds.add(flowId)
        }
        try {
            val result = api.initiateVisitFlowFullMouthSync(
                flowId = flowId,
                consultationDecision = consultationDecision,
                consultantUserId = consultantUserId,
                onJobAccepted = { job ->
                    panoramicTracksByFlowId[flowId] = job.panoramicTrack
                    onAdvanced()
                },
            )
            // A terminal track needs no more polling, so only a non-terminal track bumps the
            // revision. A missing result or track bumps it anyway, so polling fetches the real
            // state.
            result?.panoramicTrack?.let { track ->
                panoramicTracksByFlowId[flowId] = track
                if (!track.terminal) panoramicTrackPollingRevision += 1
            } ?: run {
                panoramicTrackPollingRevision += 1
            }
            panoramicCandidatePreviewsByFlowId.remove(flowId)
        } finally {
            panoramicCandidateLoadingFlowIds.remove(flowId)
        }
    }

    fun clearPanoramicCandidates(flowId: String) {
        panoramicCandidatePreviewsByFlowId.remove(flowId)
    }

    fun trackPanoramicJob(job: HopuPanoramicSyncJobDTO) {
        panoramicJobsByFlowId[job.flowId] = job
    }

    // Builds a local placeholder track for a job that was just queued, tied to the job and record
    // ids, and keeps the previous track's updatedAt when there is one. The revision bump starts
    // polling for it.
    fun markPanoramicQueued(job: HopuPanoramicSyncJobDTO): HopuPanoramicTrackDTO {
        val previous = panoramicTracksByFlowId[job.flowId]
        val track = HopuPanoramicTrackDTO(
            "queued",
            "等待同步",
            null,
            false,
            true,
            15,
            false,
            null,
            null,
            false,
            job.id,
            job.recordId,
            false,
            previous?.updatedAt.orEmpty(),
        )
        panoramicJobsByFlowId[job.flowId] = job
        panoramicTracksByFlowId[job.flowId] = track
        panoramicTrackPollingRevision += 1
        return track
    }

    fun panoramicJob(flowId: String?): HopuPanoramicSyncJobDTO? =
        flowId?.let { panoramicJobsByFlowId[it] }

    fun isLoadingPanoramicCandidates(flowId: String?): Boolean =
        flowId != null && panoramicCandidateLoadingFlowIds.contains(flowId)

    fun tryBeginCandidateOperation(
        taskId: String?,
        flowId: String,
        patientName: String?,
    ): HopuPanoramicCandidateBeginOutcome {
        // Only one candidate operation may run at a time; a second caller gets Busy with the
        // operation that holds the slot.
        activePanoramicCandidateOperation?.let { return HopuPanoramicCandidateBeginOutcome.Busy(it) }
        val operation = HopuPanoramicCandidateOperation(
            token = UUID.randomUUID().toString(),
            taskId = taskId,
            flowId = flowId,
            patientName = patientName?.trim()?.takeIf { it.isNotEmpty() },
            startedAtEpochMillis = System.currentTimeMillis(),
        )
        activePanoramicCandidateOperation = operation
        return HopuPanoramicCandidateBeginOutcome.Started(operation)
    }

    // The parameter is non-null, so an operation begun with a null taskId never matches here.
    fun isCandidateOperationActive(taskId: String): Boolean =
        activePanoramicCandidateOperation?.taskId == taskId

    fun finishCandidateOperation(token: String) {
        // A stale finisher whose token no longer matches leaves a newer operation in place.
        if (activePanoramicCandidateOperation?.token == token) {
            activePanoramicCandidateOperation = null
        }
    }

    suspend fun refreshActivePanoramicJobsOnce(): Boolean {
        // Keyed by job id because the status response refers to jobs by id, not by flow.
        val jobsById = panoramicJobsByFlowId.values
            .filter { job -> job.shouldKeepPolling() }
            .associateBy { it.id }
        if (jobsById.isEmpty()) return false

        // A failed status call is treated like nothing to poll: no state changes and false is
        // returned.
        val response = runCatching {
            api.visitFlowFullMouthSyncJobStatuses(jobsById.keys.toList())
        }.getOrNull() ?: return false

        var shouldRefreshTimeline = false
        response.items.forEach { item ->
            val activeJob = jobsById[item.jobId] ?: return@forEach
            when {
                item.status == "ok" && item.job != null -> {
                    panoramicJobsByFlowId[item.job.flowId] = item.job
                    // True once any returned job is terminal, which tells the caller to reload the
                    // timeline.
                    shouldRefreshTimeline = shouldRefreshTimeline || item.job.terminal
                }
                item.status == "missing" -> {
                    // Removes the entry only if it still holds the same job, so a newer job
                    // started for that flow in the meantime is kept.
                    if (panoramicJobsByFlowId[activeJob.flowId]?.id == item.jobId) {
                        panoramicJobsByFlowId.remove(activeJob.flowId)
                    }
                }
            }
        }
        return shouldRefreshTimeline
    }

    fun replaceCurrentUser(nextUser: HopuAuthUser?) {
        user = nextUser
        persistSession()
    }

    fun persistLocalAvatarPreview(source: File): String {
        val current = user ?: error("请先登录")
        // Characters outside letters, digits, dot, underscore and hyphen become underscores, e.g.
        // "a/b c" becomes "a_b_c", so the id cannot leave the avatars directory.
        val safeUserId = current.id.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val directory = File(appContext.filesDir, "avatars").apply { mkdirs() }
        // The millisecond timestamp gives each preview a new file name, and the caller receives it
        // as a file: URI.
        val destination = File(directory, "$safeUserId-${System.currentTimeMillis()}.jpg")
        source.copyTo(destination, overwrite = true)
        return destination.toURI().toString()
    }

    fun deleteLocalAvatarPreview(url: String?) {
        // Only file: URIs are considered; a URI that File cannot accept is caught and ignored.
        if (url?.startsWith("file:") != true) return
        val path = runCatching { File(URI(url)) }.getOrNull() ?: return
        val directory = File(appContext.filesDir, "avatars").canonicalFile
        // Deletes only files directly inside the avatars directory, compared after
        // canonicalisation so links and relative segments resolve first.
        if (path.parentFile?.canonicalFile == directory) path.delete()
    }

    // A missing or undecodable snapshot yields a default HopuChatSnapshot instead of an error.
    fun restoreChatSnapshot(): HopuChatSnapshot =
        prefs.getString("chat_snapshot", null)
            ?.runCatching { json.decodeFromString(HopuChatSnapshot.serializer(), this) }
            ?.getOrNull()
            ?: HopuChatSnapshot()

    fun persistChatSnapshot(
        messages: List<HopuAssistantMessageDTO>,
        conversationId: String?,
        awaitingCollection: Boolean = false,
        confirmationStates: Map<String, String> = emptyMap(),
    ) {
        prefs.edit()
            .putString(
                "chat_snapshot",
                json.encodeToString(
                    HopuChatSnapshot.serializer(),
                    HopuChatSnapshot(
                        messages = messages,
                        conversationId = conversationId,
                        awaitingCollection = awaitingCollection,
                        confirmationStates = confirmationStates,
                    ),
                ),
            )
            .apply()
    }

    fun clearChatSnapshot() {
        prefs.edit().remove("chat_snapshot").apply()
    }

    private fun applyLoginResponse(response: HopuLoginResponse) {
        // The tenant-selection branch keeps only the choices and the ticket; selectTenant later
        // sends the ticket back to finish sign-in.
        if (response.needsTenantSelection == true) {
            tenantChoices = response.tenants.orEmpty()
            selectionTicket = response.selectionTicket
        } else {
            val token = response.accessToken
            val authUser = response.user
            // A response with no tenant step but no token or user counts as a failed login and
            // also drops the pending push route.
            if (token.isNullOrBlank() || authUser == null) {
                errorMessage = "登录响应异常"
                TaskPushRouteStore.clear(appContext)
                return
            }
            // Panoramic state from the previous account is cleared before the new token takes
            // effect.
            clearPanoramicRuntimeState()
            api.setAccessToken(token)
            secureTokenStore.write(token)
            prefs.edit()
                .putLong("session_expires_at", System.currentTimeMillis() + SESSION_TTL_MILLIS)
                .apply()
            user = authUser
            // Prepares the recording upload store for this user id on every successful sign-in.
            recordingUploadStore.prepareOwner(authUser.id)
            selectionTicket = response.selectionTicket
            tenantChoices = response.tenants.orEmpty()
            persistSession()
        }
    }

    private fun persistSession() {
        prefs.edit().apply {
            // Only the user is persisted; tenant choices and the selection ticket are always
            // removed, so they never survive a restart.
            user?.let { putString("user", json.encodeToString(HopuAuthUser.serializer(), it)) } ?: remove("user")
            remove("tenant_choices")
            remove("selection_ticket")
        }.apply()
    }

    private fun restoreStoredSession() {
        val token = secureTokenStore.read()
        if (token == null) {
            // Without a stored token, any saved user or expiry is stale and is removed.
            prefs.edit().remove("user").remove("tenant_choices").remove("selection_ticket")
                .remove("session_expires_at").apply()
            return
        }
        // A zero or missing expiry is replaced with a fresh 30-day window and written back, so a
        // token saved without an expiry still gets one.
        val expiresAt = prefs.getLong("session_expires_at", 0L).takeIf { it > 0L } ?: run {
            val migratedExpiry = System.currentTimeMillis() + SESSION_TTL_MILLIS
            prefs.edit().putLong("session_expires_at", migratedExpiry).apply()
            migratedExpiry
        }
        // On expiry, the token and every preference are wiped, and the session state stays signed
        // out.
        if (expiresAt <= System.currentTimeMillis()) {
            api.clearAccessToken()
            secureTokenStore.clear()
            prefs.edit().clear().apply()
            return
        }
        api.setAccessToken(token)
        // A saved user that fails to decode counts as absent, and the whole session is then
        // cleared below.
        user = prefs.getString("user", null)
            ?.let { runCatching { json.decodeFromString(HopuAuthUser.serializer(), it) }.getOrNull() }
            ?.also { restoredUser -> recordingUploadStore.prepareOwner(restoredUser.id) }
        if (user == null) {
            clearLocalAuthentication(null)
            return
        }
        tenantChoices = emptyList()
        selectionTicket = null
        // The session is usable at once, but the flag stays set until validateRestoredSession has
        // asked the server.
        isRestoringStoredSession = true
    }

    // Only an auth-expired API error signs the user out; network and other failures keep the
    // restored session. The flag is reset in every case, so validation runs at most once per
    // restore.
    suspend fun validateRestoredSession() {
        if (!isRestoringStoredSession) return
        try {
            api.currentTenant()
        } catch (error: HopuApiException) {
            if (error.isAuthExpired) expireAuthentication()
        } catch (_: Throwable) {
            // 其他异常时保留已恢复的会话。
        } finally {
            isRestoringStoredSession = false
        }
    }

    internal suspend fun <T> runBusy(
        clearPendingPushRouteOnFailure: Boolean = false,
        block: suspend () -> T,
    ): T? {
        // A call made while another is running returns null at once and leaves errorMessage as it
        // is.
        if (isBusy) return null
        isBusy = true
        // Clearing the message first lets callers such as login read a null errorMessage as
        // success.
        errorMessage = null
        return try {
            block()
        } catch (error: Throwable) {
            // Any Throwable, including coroutine cancellation, ends up here, and its message is
            // shown or a generic fallback is used.
            errorMessage = error.message ?: "操作失败"
            if (clearPendingPushRouteOnFailure) TaskPushRouteStore.clear(appContext)
            null
        } finally {
            isBusy = false
        }
    }

    private companion object {
        /**
         * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, i.e. 30 days.
         */
        const val SESSION_TTL_MILLIS = 30L * 24L * 60L * 60L * 1000L
    }
}

/**
 * The seconds and milliseconds constants describe the same 15-second poll interval.
 */
const val PANORAMIC_POLL_INTERVAL_SECONDS: Int = 15

/**
 * At 15-second intervals, 120 minutes allows about 480 polls before a job counts as expired.
 */
const val PANORAMIC_POLL_MAX_MINUTES: Long = 120L

const val PANORAMIC_POLL_INTERVAL_MILLIS: Long = 15_000L

internal const val PANORAMIC_POLL_EXPIRED_LABEL = "AI 分析长时间未返回，已停止等待，可重新分析"

// A missing, blank or unparsable queuedAt never counts as expired.
fun HopuPanoramicSyncJobDTO.pollingExpired(now: Instant = Instant.now()): Boolean {
    val queuedAt = this.queuedAt?.takeIf(String::isNotBlank) ?: return false
    val queuedInstant = runCatching { Instant.parse(queuedAt) }.getOrNull() ?: return false
    // toMinutes truncates, so a job queued 119 min 59 s ago is still polled and one queued 120 min
    // ago is not. A queuedAt in the future gives a negative duration and never expires.
    return Duration.between(queuedInstant, now).toMinutes() >= PANORAMIC_POLL_MAX_MINUTES
}

/**
 * Polling continues only while the job is neither terminal nor past its 120-minute window.
 */
internal fun HopuPanoramicSyncJobDTO.shouldKeepPolling(now: Instant = Instant.now()): Boolean =
    !this.terminal && !this.pollingExpired(now)
