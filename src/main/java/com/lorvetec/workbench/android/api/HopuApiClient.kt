/*
 * Calls the clinic server's REST endpoints and opens its assistant WebSocket, turning each
 * exchange into a suspending call that returns text, bytes or a decoded DTO, or throws. Requests
 * are built by requestBuilder or authorized, which attach the bearer token held in the volatile
 * token field. They are sent through await, which bridges OkHttp's enqueue callback to a
 * coroutine, and checked by validate, which returns a 2xx body or throws HopuApiException built
 * from the error body. A 401 seen by validate runs the handler given to
 * setAuthenticationExpiredHandler, so the token must be set after sign-in and before authenticated
 * calls. Two top-level helpers compute a retry delay for a 409 answer and the keyword parameter of
 * the follow-up board.
 */
package com.lorvetec.workbench.android.api

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Returns how many seconds to wait before the next try, or null to stop retrying. Only a 409 gets
 * a delay, only while attempt is below 7, and only when Retry-After parses as a whole number of
 * seconds; an HTTP-date header or a missing one gives null. Examples: (409, "5", 2) gives 5; (409,
 * "120", 2) gives 60; (409, "5", 7) gives null; (503, "5", 0) gives null.
 */
internal fun assistantOperationRetryDelaySeconds(statusCode: Int, retryAfterHeader: String?, attempt: Int): Long? {
    if (statusCode != 409 || attempt >= 7) return null
    // coerceIn clamps both ends, so "-3" becomes 0 (retry at once) and anything above 60 is capped
    // at 60.
    return retryAfterHeader?.toLongOrNull()?.coerceIn(0, 60)
}

/**
 * Returns one ready-made query parameter, or null when the keyword is blank so the caller leaves
 * the parameter out. Surrounding whitespace is trimmed first, and spaces inside are kept.
 */
internal fun followupKeywordQuery(raw: String): String? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    // URLEncoder uses form encoding, where a space becomes "+"; replacing "+" with "%20" gives
    // percent encoding. A literal "+" in the input was already turned into %2B, so only spaces are
    // affected. Example: "  Li Ming " becomes "keyword=Li%20Ming".
    return "keyword=${URLEncoder.encode(trimmed, "UTF-8").replace("+", "%20")}"
}

/**
 * REST client of the clinic server. [baseUrl] serves `/api/v1`; [secondUrl] is the realtime host
 * (assistant WebSocket). Both default to system properties, so the start and the tests can point
 * the app at the stand-in backend.
 */
class HopuApiClient(
    private val baseUrl: String = System.getProperty("hopu.api.baseUrl", "http://127.0.0.1:8787"),
    private val secondUrl: String = System.getProperty("hopu.api.secondUrl") ?: baseUrl,
    val okHttp: OkHttpClient = defaultOkHttp,
) {
    /**
     * ignoreUnknownKeys lets responses carry fields the DTOs lack; explicitNulls = false leaves
     * null properties out of encoded bodies and lets missing nullable fields decode as null;
     * coerceInputValues turns a null or unknown enum value into the property's default where it
     * has one; encodeDefaults writes properties even when they equal their defaults.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
        encodeDefaults = true
    }

    /**
     * Volatile so a token set or cleared on one thread is seen by requests built on any other. It
     * is read once, when authorized builds a request, so a request built before a change keeps the
     * header it already got.
     */
    @Volatile private var token: String? = null
    /**
     * Invoked by validate on every 401, on whatever thread called validate. Several requests
     * failing together can invoke it more than once for the same expiry.
     */
    @Volatile private var authenticationExpiredHandler: (() -> Unit)? = null
    /**
     * Read-only view of the current token; it changes only through setAccessToken and
     * clearAccessToken.
     */
    val accessToken: String? get() = token

    /**
     * Affects only requests built after this call.
     */
    fun setAccessToken(value: String) { token = value }

    /**
     * After clearing, authorized adds no Authorization header, so later requests go out
     * unauthenticated.
     */
    fun clearAccessToken() { token = null }

    /**
     * Replaces any earlier handler; only one is kept.
     */
    fun setAuthenticationExpiredHandler(handler: () -> Unit) { authenticationExpiredHandler = handler }

    /**
     * Does nothing when no handler has been set.
     */
    fun reportAuthenticationExpired() { authenticationExpiredHandler?.invoke() }

    fun requestBuilder(path: String): Request.Builder = authorized(baseUrl.trimEnd('/') + path)

    /**
     * Used for both REST requests and the WebSocket handshake. With no token the builder has no
     * Authorization header at all, rather than an empty one.
     */
    private fun authorized(url: String): Request.Builder =
        Request.Builder().url(url).apply { token?.let { header("Authorization", "Bearer $it") } }

    /**
     * Returns the body text of a 2xx response. Otherwise throws [HopuApiException] with the error
     * body's `message` and `code` (also read from a `detail` object or string); a 401 first
     * reports the expired sign-in.
     */
    fun validate(response: Response): String {
        // string() consumes the body, so callers must use the returned text and never read the
        // body again. A response with no body yields "".
        val text = response.body?.string().orEmpty()
        if (response.isSuccessful) return text
        // The 401 report comes before any parsing, so the handler runs even when the error body is
        // not JSON.
        if (response.code == 401) reportAuthenticationExpired()
        // runCatching turns a body that is not JSON, or JSON that is not an object, into a null
        // body. The message then falls back to the generic text with the status code, and the
        // error code stays null.
        val body = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        // A `detail` object wins over the top level. {"detail":{"message":"m","code":"C"}} gives
        // message "m" and code "C". {"detail":"text"} fails the object cast, so detail falls back
        // to the whole body, field("message") finds nothing, and the message comes from the detail
        // string. {"message":"m"} gives "m".
        val detail = body?.get("detail") as? JsonObject ?: body
        // Returns null for a missing key, a nested object or array, or a JSON null, because
        // contentOrNull is null for JsonNull.
        fun field(name: String) = (detail?.get(name) as? JsonPrimitive)?.contentOrNull
        val message = field("message") ?: (body?.get("detail") as? JsonPrimitive)?.contentOrNull
        // The exception is an IOException, so code that catches IOException also catches server
        // errors raised here.
        throw HopuApiException(response.code, message ?: "请求失败（${response.code}）", field("code"))
    }

    // The extension forms clash with validate(response)/await(call) on the JVM, hence the names.
    @JvmName("validateResponse")
    fun Response.validate(): String = validate(this)

    /**
     * Suspends until OkHttp answers the enqueued call. The cancellation handler is registered
     * before enqueue and hands the call to AwaitCancel. The Response belongs to the caller, which
     * must close it; every caller in this class wraps it in use.
     */
    suspend fun await(call: Call): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation(AwaitCancel(call))
        // enqueue runs the call on OkHttp's dispatcher threads, so the suspending caller's thread
        // is not blocked while the request is in flight.
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) = AwaitOnResponse(continuation, response)()
            override fun onFailure(call: Call, e: IOException) = AwaitOnFailure(continuation, e)()
        })
    }

    @JvmName("awaitCall")
    suspend fun Call.await(): Response = await(this)

    internal val writeFlightScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val writeFlightMutex = Mutex()
    internal val writeFlights = mutableMapOf<String, Deferred<String>>()

    // The server answers a repeated key with the first result (or 409 IDEMPOTENCY_CONFLICT).
    internal suspend fun executeProtectedPost(path: String, bodyText: String, idempotencyKey: String): String =
        await(
            okHttp.newCall(
                requestBuilder(path)
                    .header("Idempotency-Key", idempotencyKey)
                    .post(bodyText.toRequestBody(JSON))
                    .build(),
            ),
        )
            .use { it.validate() }

    /**
     * Returns the validated body text. Callers that need a DTO decode it themselves, as the
     * pairing and substitution deletes do; the others discard it, so only a non-2xx answer
     * surfaces.
     */
    private suspend fun delete(path: String): String =
        okHttp.newCall(requestBuilder(path).delete().build()).await().use { it.validate() }

    /**
     * Builds only the URL from baseUrl; no request is made here and no Authorization header is
     * attached.
     */
    fun recordingEventsUrl(): String = baseUrl.trimEnd('/') + "/api/v1/clinic/recordings/events"

    /**
     * Opens the socket at once against secondUrl, which equals baseUrl when its property is unset.
     * The bearer token goes in the handshake, so it must be set before this call; all later events
     * reach the listener.
     */
    fun assistantWebSocket(listener: WebSocketListener): WebSocket =
        okHttp.newWebSocket(authorized(secondUrl.trimEnd('/') + "/api/v1/assistant/ws").build(), listener)

    // Sign-in and tenant.
    suspend fun passwordLogin(phone: String, password: String): HopuLoginResponse =
        PasswordLoginPost(
            mapOf("phone" to phone, "password" to password),
            this,
            "/api/v1/auth/clinic/password-login",
            "POST",
        )()

    // password and passwordConfirm are sent only for a first sign-in that sets the password.
    suspend fun codeLogin(
        phone: String,
        code: String,
        password: String? = null,
        passwordConfirm: String? = null,
    ): HopuLoginResponse =
        codeLoginPost(
            buildMap {
                put("phone", phone)
                put("code", code)
                // Each password key is added only when its argument is non-null; an empty string
                // is still sent as an empty value.
                password?.let { put("password", it) }
                passwordConfirm?.let { put("password_confirm", it) }
            },
            "/api/v1/auth/clinic/code-login",
            "POST",
        )

    /**
     * Asks the server to send a login code to the phone; codeLogin then takes that code.
     */
    suspend fun requestLoginCode(phone: String): HopuCodeRequestResponse =
        requestLoginCodePost(mapOf("phone" to phone), "/api/v1/auth/clinic/code/request", "POST")

    /**
     * Sends the selection ticket together with the chosen tenant id and gets a HopuLoginResponse,
     * the same type the sign-in calls return.
     */
    suspend fun selectTenant(ticket: String, tenantId: String): HopuLoginResponse =
        selectTenantRequest(
            this,
            mapOf("selection_ticket" to ticket, "tenant_id" to tenantId),
            "/api/v1/auth/clinic/select-tenant",
            "POST",
        )

    /**
     * Sends only the tenant id; the current user is identified by the bearer token on the request.
     */
    suspend fun switchTenant(tenantId: String): HopuLoginResponse =
        switchTenantPost(mapOf("tenant_id" to tenantId), "/api/v1/auth/clinic/switch-tenant", "POST")

    /**
     * All three fields are sent as given; nothing here compares newPassword with confirm.
     */
    suspend fun changePassword(oldPassword: String, newPassword: String, confirm: String): Map<String, Boolean> =
        changePasswordPost(
            mapOf("old_password" to oldPassword, "new_password" to newPassword, "password_confirm" to confirm),
            this,
            "/api/v1/auth/clinic/change-password",
            "POST",
        )

    /**
     * Unlike changePassword, this one is identified by phone and code rather than by the old
     * password.
     */
    suspend fun resetPassword(phone: String, code: String, newPassword: String, confirm: String): Map<String, Boolean> =
        resetPasswordPost(
            mapOf("phone" to phone, "code" to code, "new_password" to newPassword, "password_confirm" to confirm),
            "/api/v1/auth/clinic/reset-password",
            "POST",
        )

    /**
     * Reads the tenant tied to the current token.
     */
    suspend fun currentTenant(): HopuCurrentTenantDTO = get("/api/v1/clinic/tenants/current", forceRefresh = true)

    suspend fun rolePermissions(): List<HopuRolePermissionDTO> = get("/api/v1/clinic/permissions", forceRefresh = true)

    // Avatar: a preset key, or the object key and URL of an image sent through uploadMedia.
    suspend fun updateCurrentStaffAvatar(avatarKey: String, avatarUrl: String? = null): HopuStaffDTO =
        updateCurrentStaffAvatar(
            HopuStaffAvatarUpdateDTO(avatarKey, avatarUrl),
            "/api/v1/clinic/staff/me/avatar",
            "PATCH",
        )

    suspend fun uploadMedia(
        file: File,
        assetType: String = "avatars",
        contentType: String = "image/jpeg",
    ): HopuMediaAssetDTO =
        uploadMedia("/api/v1/media/upload?asset_type=$assetType", emptyMap(), file, "file", contentType)

    // Push devices.
    suspend fun registerPushDevice(payload: HopuPushDevicePayload): HopuPushDeviceDTO =
        registerPushDevicePost(payload, "/api/v1/clinic/push-devices", "POST")

    /**
     * The response body is discarded; only a non-2xx answer raises.
     */
    suspend fun deactivatePushDevice(deviceId: String) {
        delete("/api/v1/clinic/push-devices/${encode(deviceId)}")
    }

    // Panoramic (full-mouth) sync state that AppSession polls.
    suspend fun activeVisitFlowFullMouthSyncJobs(): List<HopuPanoramicSyncJobDTO> =
        get("/api/v1/clinic/visit-flows/full-mouth/sync-jobs/active", forceRefresh = true)

    /**
     * Each job id is encoded on its own and the results are joined with literal commas, so a comma
     * inside an id arrives as %2C and cannot split it. Example: ["a b", "c"] gives
     * "job_ids=a%20b,c".
     */
    internal suspend fun visitFlowFullMouthSyncJobStatuses(jobIds: List<String>): HopuPanoramicSyncJobStatusesDTO =
        get(
            "/api/v1/clinic/visit-flows/full-mouth/sync-jobs/statuses?job_ids=${jobIds.joinToString(",") { encode(it) }}",
            forceRefresh = true,
        )

    /**
     * Starts the candidates job for a flow; beforeDate goes into the request object, and the job
     * is read back later by visitFlowFullMouthCandidatesJob.
     */
    suspend fun startVisitFlowFullMouthCandidates(
        flowId: String,
        beforeDate: String? = null,
    ): HopuPanoramicCandidateTaskDTO =
        startVisitFlowFullMouthCandidatesPost(
            HopuPanoramicSyncInitiateRequest(beforeDate = beforeDate),
            "/api/v1/clinic/visit-flows/${encode(flowId)}/full-mouth/candidates",
            "POST",
        )

    // A job that is still refreshing its images throws PanoramicCandidatesRefreshingException.
    suspend fun visitFlowFullMouthCandidatesJob(flowId: String, jobId: String): HopuPanoramicCandidatePreviewDTO {
        // A job is read on each call, so repeated calls act as polling.
        val job: HopuPanoramicCandidateTaskDTO =
            get(
                "/api/v1/clinic/visit-flows/${encode(flowId)}/full-mouth/candidates/${encode(jobId)}",
                forceRefresh = true,
            )
        // A preview is returned whatever the status says. With no preview, status "refreshing"
        // raises PanoramicCandidatesRefreshingException so the caller can try again; any other
        // status raises IllegalStateException with the server's errorMessage, or a fixed fallback
        // text when that is null.
        return job.preview ?: throw if (job.status == "refreshing") PanoramicCandidatesRefreshingException()
        else IllegalStateException(job.errorMessage ?: "全景片候选尚未就绪，请稍后重试")
    }

    /**
     * Track of one flow; visitFlowFullMouthTracks fetches several in one request.
     */
    suspend fun visitFlowFullMouthTrack(flowId: String): HopuPanoramicTrackDTO =
        get("/api/v1/clinic/visit-flows/${encode(flowId)}/full-mouth/track", forceRefresh = true)

    /**
     * Ids are joined with commas the same way as in visitFlowFullMouthSyncJobStatuses.
     */
    suspend fun visitFlowFullMouthTracks(flowIds: List<String>): HopuPanoramicTrackBatchResponseDTO =
        get(
            "/api/v1/clinic/visit-flows/full-mouth/tracks?flow_ids=${flowIds.joinToString(",") { encode(it) }}",
            forceRefresh = true,
        )

    // onJobAccepted runs once the server has advanced the flow and queued the candidates job.
    suspend fun initiateVisitFlowFullMouthSync(
        flowId: String,
        consultationDecision: String? = null,
        consultantUserId: String? = null,
        onJobAccepted: suspend (HopuPanoramicSyncInitiateResultDTO) -> Unit = {},
    ): HopuPanoramicSyncInitiateResultDTO = initiateVisitFlowFullMouthSyncPost(
        HopuPanoramicSyncInitiateRequest(consultationDecision, consultantUserId),
        "/api/v1/clinic/visit-flows/${encode(flowId)}/full-mouth/sync/initiate",
        "POST",
    ).also { if (it.advanced) onJobAccepted(it) }

    // The assistant's timeline (ui/AssistantFeedController): pages by cursor, the unread summary, read marks, clearing.
    suspend fun assistantTimeline(
        beforeCursor: String? = null,
        afterCursor: String? = null,
        limit: Int,
    ): HopuAssistantTimelinePageDTO {
        // listOfNotNull drops the cursors that are null, while limit is always present. Both
        // cursors can be sent together; nothing here forbids it. Example: beforeCursor "c1", limit
        // 20 gives "before=c1&limit=20"; with no cursors it gives "limit=20".
        val query = listOfNotNull(
            beforeCursor?.let { "before=${encode(it)}" },
            afterCursor?.let { "after=${encode(it)}" },
            "limit=$limit",
        )
        // The parameters are joined with "&" after the "?", which is always there because limit is
        // always present.
        return get("/api/v1/assistant/timeline?" + query.joinToString("&"), forceRefresh = true)
    }

    suspend fun assistantTimelineSummary(): HopuAssistantTimelineSummaryDTO =
        get("/api/v1/assistant/timeline/summary", forceRefresh = true)

    /**
     * Sends both the cursor, which may be null, and an explicit id list, which may be empty.
     */
    suspend fun markAssistantTimelineRead(cursor: String?, ids: List<String>): HopuAssistantTimelineReadDTO =
        markAssistantTimelineReadPost(
            HopuAssistantTimelineReadIn(cursor, ids),
            "/api/v1/assistant/timeline/read",
            "POST",
        )

    /**
     * Passes a null payload; the answer is decoded as HopuAssistantTimelineClearDTO.
     */
    suspend fun clearAssistantTimeline(): HopuAssistantTimelineClearDTO =
        clearAssistantTimelinePost(null, this, "/api/v1/assistant/timeline/clear", "POST")

    // Phone and meeting recordings, uploaded by audio/RecordingUploadWorker through RecordingUploader.
    suspend fun phoneRecordingConfig(): HopuPhoneRecordingConfigDTO =
        okHttp.newCall(requestBuilder("/api/v1/media/phone-recordings/config").get().build()).await()
            .use { json.decodeFromString(HopuPhoneRecordingConfigDTO.serializer(), it.validate()) }

    // localSessionId is the client's id for the session; a blank patient id is sent as null.
    suspend fun createPhoneRecordingSession(
        localSessionId: String,
        patientId: String,
        patientName: String,
        scene: RecordingScene,
        startedAt: String,
        visitTaskId: String? = null,
    ): HopuPhoneRecordingSessionDTO = postPhoneRecordingSession(
        HopuPhoneRecordingSessionIn(
            localSessionId,
            patientId.ifBlank { null },
            patientName,
            scene.apiValue,
            "android",
            startedAt,
            visitTaskId,
        ),
        "/api/v1/media/phone-recordings",
        "POST",
    )

    // With direct upload enabled: upload-url, then mode "direct" posts the issued form to OSS and
    // confirms, and mode "uploaded" means the server already holds the segment. Any other mode, or an
    // OSS POST that fails, sends the segment as multipart to the server instead.
    suspend fun uploadPhoneRecordingSegment(segment: PhoneRecordingUploadSegment): HopuPhoneRecordingSegmentDTO {
        // The file must exist and be readable here: it feeds the checksum, the length and name
        // sent to upload-url, and every upload path.
        val file = File(segment.filePath)
        // A checksum stored with the segment is used as is. Otherwise the whole file is read into
        // memory, hashed with SHA-256, and each digest byte is turned to text by
        // HopuApiClientSha256Hex2, joined with no separator.
        val checksum = segment.checksumSHA256
            ?: MessageDigest.getInstance("SHA-256")
                .digest(file.readBytes())
                .joinToString("", transform = HopuApiClientSha256Hex2)
        // A single base path serves the upload-url and confirm routes and the multipart fallback.
        val path = "/api/v1/media/phone-recordings/${encode(segment.sessionId)}/segments"
        // The config is fetched again for every segment, so each upload costs an extra request.
        // When direct upload is disabled the code skips to the multipart POST.
        if (phoneRecordingConfig().directUploadEnabled) {
            // Sends the segment's id, index, duration, checksum, byte length, file name and
            // content type, with a fixed 0 in the fourth position, and gets back a mode and
            // possibly a segment.
            val issue = issuePhoneRecordingSegmentUploadPost(
                HopuPhoneRecordingDirectUploadIn(
                    segment.id,
                    segment.index,
                    segment.durationSeconds,
                    0,
                    checksum,
                    file.length(),
                    file.name,
                    segmentContentType(file),
                ),
                "$path/upload-url",
                "POST",
            )
            // Mode "uploaded" with a segment ends the upload at once. "uploaded" with a null
            // segment falls through, gets sent = false because the mode is not "direct", and ends
            // in the multipart POST.
            issue.segment?.takeIf { issue.mode == "uploaded" }?.let { return it }
            // The && short-circuits, so the OSS post runs only in mode "direct". An IOException
            // from it, which includes HopuApiException, marks the segment as not sent; any other
            // exception propagates.
            val sent = issue.mode == "direct" && try {
                postPhoneRecordingSegmentToOSS(issue, file)
                true
            } catch (_: IOException) {
                false
            }
            // Confirm runs only after the OSS post succeeded. If the confirm itself fails, the
            // exception propagates; there is no multipart fallback at that point.
            if (sent) return confirmPhoneRecordingSegmentUploadPost(
                HopuPhoneRecordingDirectConfirmIn(segment.id),
                "$path/confirm",
                "POST",
            )
        }
        // Reached when direct upload is off, when the mode is neither "uploaded" with a segment
        // nor "direct", or when the OSS post threw an IOException.
        return postMultipart(
            segmentFields(segment, checksum),
            file,
            "file",
            segmentContentType(file),
            path,
        )
    }

    /**
     * Closes a phone recording session with its totals and end time; sessionId is encoded into the
     * path.
     */
    suspend fun completePhoneRecordingSession(
        sessionId: String,
        totalDurationSeconds: Int,
        totalSegments: Int,
        endedAt: String,
    ): HopuPhoneRecordingSessionDTO {
        // Encoded with this client's json, so encodeDefaults and explicitNulls apply to the body.
        val body = json.encodeToString(
            HopuPhoneRecordingCompleteIn.serializer(),
            HopuPhoneRecordingCompleteIn(totalDurationSeconds, totalSegments, endedAt),
        )
        // A non-2xx answer throws HopuApiException from validate; a 2xx body that does not match
        // the DTO throws a serialization exception instead.
        return okHttp.newCall(
            requestBuilder("/api/v1/media/phone-recordings/${encode(sessionId)}/complete")
                .post(body.toRequestBody(JSON))
                .build(),
        )
            .await().use { json.decodeFromString(HopuPhoneRecordingSessionDTO.serializer(), it.validate()) }
    }

    /**
     * Opens a meeting recording session keyed by the client's own session id; the answer carries
     * the meeting task used by the segment upload.
     */
    suspend fun createMeetingTaskRecordingSession(
        clientSessionId: String,
        appointmentDate: String,
        startedAt: String,
    ): HopuMeetingTaskRecordingDTO =
        postMeetingTaskRecordingSession(
            HopuMeetingTaskRecordingSessionIn(clientSessionId, appointmentDate, startedAt),
            "/api/v1/clinic/meeting-task-recordings/session",
            "POST",
        )

    /**
     * Unlike uploadPhoneRecordingSegment, this path never asks for direct upload and always posts
     * the segment as multipart to the server.
     */
    suspend fun uploadMeetingTaskRecordingSegment(
        meetingTaskId: String,
        segment: PhoneRecordingUploadSegment,
        appointmentDate: String,
        startedAt: String,
    ): HopuPhoneRecordingSegmentDTO {
        val file = File(segment.filePath)
        // Same checksum rule as for phone segments, a stored value or a SHA-256 of the whole file
        // read into memory, with bytes turned to text by HopuApiClientSha256Hex3.
        val checksum = segment.checksumSHA256
            ?: MessageDigest.getInstance("SHA-256")
                .digest(file.readBytes())
                .joinToString("", transform = HopuApiClientSha256Hex3)
        // Adding the second map keeps the segment fields first and appends appointment_date and
        // started_at; on a duplicate key the right-hand map would win.
        return postMultipart(
            segmentFields(segment, checksum) + mapOf("appointment_date" to appointmentDate, "started_at" to startedAt),
            file,
            "file",
            segmentContentType(file),
            "/api/v1/clinic/meeting-task-recordings/${encode(meetingTaskId)}/segments",
        )
    }

    /**
     * Closes the meeting recording with its totals and end time, like
     * completePhoneRecordingSession does for phone sessions.
     */
    suspend fun completeMeetingTaskRecording(
        meetingId: String,
        totalDurationSeconds: Int,
        totalSegments: Int,
        endedAt: String,
    ): HopuMeetingTaskRecordingDTO = completeMeetingTaskRecordingPost(
        HopuMeetingTaskRecordingCompleteIn(totalDurationSeconds, totalSegments, endedAt),
        "/api/v1/clinic/meeting-task-recordings/${encode(meetingId)}/complete",
        "POST",
    )

    // Links a recording to a growth task (linkOnly) or submits it with the task's decision. With an
    // idempotency key the POST is protected: the server answers a repeated key with its first result.
    // TaskScreenKt.submitRecordingTask calls it as (id, "", seconds, recordedAt, decision=, result=, recordingId=).
    suspend fun submitVisitFlowTaskRecording(
        taskId: String,
        transcriptText: String,
        durationSeconds: Int,
        recordedAt: String,
        decision: String? = null,
        result: String? = null,
        recordingId: String = "",
        linkOnly: Boolean = false,
        idempotencyKey: String? = null,
    ) {
        // The body is encoded once and used by whichever of the two POST branches runs.
        val body = json.encodeToString(
            HopuVisitFlowRecordingPayload.serializer(),
            visitFlowTaskRecordingPayload(
                transcriptText,
                durationSeconds,
                recordedAt,
                decision,
                result,
                recordingId,
                linkOnly,
            ),
        )
        // Both branches post to this growth-task route, so the key only decides how the POST is
        // sent.
        val path = "/api/v1/clinic/growth-tasks/${encode(taskId)}/recording"
        // With a key, the POST goes through executeProtectedPost and carries the Idempotency-Key
        // header, so a retry with the same key is answered with the first result.
        if (idempotencyKey != null) {
            executeProtectedPost(path, body, idempotencyKey)
        } else {
            // Without a key it is a plain POST; the validated body is discarded because the
            // function returns Unit.
            okHttp.newCall(requestBuilder(path).post(body.toRequestBody(JSON)).build()).await().use { it.validate() }
        }
    }

    // Conversion dashboard (ui/DashboardScreen): figures, funnel and sources; stage dwell; site assessments.
    suspend fun conversionDashboard(): HopuConversionDashboardDTO =
        get("/api/v1/clinic/dashboard/conversion", forceRefresh = true)

    /**
     * Returns one entry per stage as a list.
     */
    suspend fun dashboardStageDwell(): List<HopuStageDwellDTO> =
        get("/api/v1/clinic/dashboard/stage-dwell", forceRefresh = true)

    /**
     * Site assessment figures for the dashboard.
     */
    suspend fun siteAssessmentMetrics(): HopuSiteAssessmentMetricsDTO =
        get("/api/v1/clinic/dashboard/site-assessments", forceRefresh = true)

    // Sites (点位管理) and oral assessments (评估报告).
    suspend fun clinicSites(): List<HopuClinicSiteDTO> = get("/api/v1/clinic/sites", forceRefresh = true)
    /**
     * Creates a site from the write payload and returns the stored site.
     */
    suspend fun createClinicSite(payload: HopuClinicSiteWriteDTO): HopuClinicSiteDTO =
        createClinicSitePost(payload, "/api/v1/clinic/sites", "POST")
    /**
     * The call has three arguments, so it resolves to another updateClinicSite overload taking the
     * payload, path and method, not to this function.
     */
    suspend fun updateClinicSite(id: String, payload: HopuClinicSiteWriteDTO): HopuClinicSiteDTO =
        updateClinicSite(payload, "/api/v1/clinic/sites/${encode(id)}", "PATCH")
    /**
     * The response body is discarded; only a non-2xx answer raises.
     */
    suspend fun deleteClinicSite(id: String) { delete("/api/v1/clinic/sites/${encode(id)}") }
    /**
     * Every filter defaults to "", and blank filters are left out of the query, so calling with no
     * arguments lists the first 10 records.
     */
    suspend fun oralAssessments(
        keyword: String = "",
        siteId: String = "",
        gender: String = "",
        progress: String = "",
        dentitionStage: String = "",
        dateFrom: String = "", dateTo: String = "", limit: Int = 10, offset: Int = 0,
    ): HopuOralAssessmentPageDTO {
        // Only keyword is trimmed; the others are sent as given. Blank values are dropped and each
        // kept pair becomes "&name=value", appended after the fixed parameters. Example: keyword "
        // Li ", gender "", siteId "s1" gives "&keyword=Li&site_id=s1".
        val query = listOf("keyword" to keyword.trim(), "site_id" to siteId, "gender" to gender, "progress" to progress,
            "dentition_stage" to dentitionStage, "date_from" to dateFrom, "date_to" to dateTo)
            .filter { it.second.isNotBlank() }.joinToString("") { "&${it.first}=${encode(it.second)}" }
        // page=true, limit and offset are always sent, so the joined filters can always begin with
        // "&".
        return get("/api/v1/clinic/oral-assessments?page=true&limit=$limit&offset=$offset$query", forceRefresh = true)
    }
    /**
     * One assessment by id, encoded into the path.
     */
    suspend fun oralAssessment(id: String): HopuOralAssessmentDTO =
        get("/api/v1/clinic/oral-assessments/${encode(id)}", forceRefresh = true)
    /**
     * Same request as oralAssessment under a second name.
     */
    suspend fun assessmentDetail(id: String): HopuOralAssessmentDTO = oralAssessment(id)
    /**
     * Unlike the other get calls in this class, this one passes no forceRefresh argument.
     */
    suspend fun assessmentCaptureOptions(): HopuAssessmentCaptureOptionsDTO =
        get("/api/v1/clinic/oral-assessments/capture-options")
    /**
     * Posts the write payload to create an assessment.
     */
    suspend fun createOralAssessment(payload: HopuOralAssessmentWriteDTO): HopuOralAssessmentDTO =
        postOralAssessment(payload, "/api/v1/clinic/oral-assessments", "POST")
    /**
     * Same payload type as the create, sent as PATCH to the record's own path.
     */
    suspend fun updateOralAssessment(id: String, payload: HopuOralAssessmentWriteDTO): HopuOralAssessmentDTO =
        patchOralAssessment(payload, "/api/v1/clinic/oral-assessments/${encode(id)}", "PATCH")
    /**
     * The response body is discarded; only a non-2xx answer raises.
     */
    suspend fun deleteOralAssessment(id: String) { delete("/api/v1/clinic/oral-assessments/${encode(id)}") }
    /**
     * Posts no payload; the generated record is returned as an assessment.
     */
    suspend fun generateOralAssessment(id: String): HopuOralAssessmentDTO =
        postOralAssessment(null, "/api/v1/clinic/oral-assessments/${encode(id)}/generate", "POST")
    // wechat: the patient was also added on WeCom at the desk, marked after the authorisation.
    suspend fun authorizeOralAssessment(id: String, phone: String, wechat: Boolean = false): HopuOralAssessmentDTO {
        // Authorisation comes first. Passing a String third argument instead of a Boolean selects
        // the overload further down that sends a phone relation.
        val authorized = AuthorizeOralAssessmentPost(
            HopuOralAssessmentAuthorizeDTO(phone),
            this,
            "/api/v1/clinic/oral-assessments/${encode(id)}/authorize",
            "POST",
        )()
        // With wechat true, a second POST marks the WeCom contact and its result replaces the
        // authorisation's. If that second call fails, the authorisation has already happened and
        // the exception still propagates.
        return if (wechat) markOralAssessmentWechat(id, true) else authorized
    }
    /**
     * Sends the added flag as given, so false clears the mark.
     */
    suspend fun markOralAssessmentWechat(id: String, added: Boolean): HopuOralAssessmentDTO =
        MarkOralAssessmentWechatPost(
            HopuOralAssessmentWechatDTO(added),
            this,
            "/api/v1/clinic/oral-assessments/${encode(id)}/wechat",
            "POST",
        )()
    /**
     * Checks the phone against the assessment before authorizeOralAssessment is called; only the
     * phone is sent.
     */
    suspend fun precheckAssessmentPhone(id: String, phone: String): HopuAssessmentPhonePrecheckDTO =
        precheckAssessmentPhoneRequest(
            mapOf("phone" to phone),
            "/api/v1/clinic/oral-assessments/${encode(id)}/authorize/precheck",
            "POST",
        )
    /**
     * The delivery state that sendAssessmentDelivery reads after sending.
     */
    suspend fun assessmentDelivery(id: String): HopuAssessmentDeliveryDTO =
        get("/api/v1/clinic/oral-assessments/${encode(id)}/delivery", forceRefresh = true)
    /**
     * Posts no payload and answers with the delivery state holding the refreshed QR.
     */
    suspend fun refreshAssessmentQr(id: String): HopuAssessmentDeliveryDTO =
        refreshAssessmentQrRequest(null, "/api/v1/clinic/oral-assessments/${encode(id)}/wecom-qr/refresh", "POST")
    /**
     * Hits the same refresh route as refreshAssessmentQr.
     */
    suspend fun retryAssessmentAdvisorQr(id: String): HopuAssessmentDeliveryDTO = refreshAssessmentQr(id)
    /**
     * Posts no payload; sendAssessmentDelivery calls this and then reads the delivery state.
     */
    suspend fun sendAssessmentReport(id: String): HopuAssessmentSendResultDTO =
        sendAssessmentReportRequest(this, null, "/api/v1/clinic/oral-assessments/${encode(id)}/wecom-send", "POST")
    // The archive flow's 立即发送: the send, then the delivery state it leads to.
    suspend fun sendAssessmentDelivery(
        id: String,
    ): HopuAssessmentDeliveryDTO { sendAssessmentReport(id); return assessmentDelivery(id) }
    // The report as PDF: an oral assessment's (assessment = true) or a chairside record's.
    suspend fun chairsideReportPreviewPdf(
        recordId: String,
        assessment: Boolean,
    ): ByteArray = kotlinx.coroutines.withContext(Dispatchers.IO) {
        // The same report.pdf route under two parents, picked by the assessment flag.
        val path = if (assessment) "/api/v1/clinic/oral-assessments/${encode(recordId)}/report.pdf"
            else "/api/v1/clinic/chairside/${encode(recordId)}/report.pdf"
        // withContext(Dispatchers.IO) keeps the blocking body read off the caller's dispatcher. A
        // failed status goes to validate, which reads the error body and always throws there.
        okHttp.newCall(requestBuilder(path).get().build()).await().use { response ->
            if (!response.isSuccessful) validate(response)
            // Only a 2xx response reaches this line; one with no body yields an empty array rather
            // than null.
            response.body?.bytes() ?: ByteArray(0)
        }
    }

    // Follow-ups (客户跟进): board, item, send, contacts, records, visit analysis, feedback, reject, reopen, echo, batch
    // send.
    suspend fun followupBoard(
        date: String,
        channel: String = "all",
        status: String = "all",
        type: String = "all",
        keyword: String = "",
    ): HopuFollowupBoardDTO =
        get(
            "/api/v1/clinic/followups/board?date=$date&channel=$channel&status=$status&type=$type" +
                (followupKeywordQuery(keyword)?.let { "&$it" } ?: ""),
            forceRefresh = true,
        )

    /**
     * One follow-up item with its detail.
     */
    suspend fun followupItem(itemId: String): HopuFollowupItemDetailDTO =
        get("/api/v1/clinic/followups/items/$itemId", forceRefresh = true)

    /**
     * Sends only the message text; the answer is a plain string map.
     */
    suspend fun sendFollowupItem(itemId: String, message: String): Map<String, String> =
        sendFollowupItemRequest(
            this,
            mapOf("message" to message),
            "/api/v1/clinic/followups/items/$itemId/send",
            "POST",
        )

    /**
     * Pages of recent contacts by offset and limit.
     */
    suspend fun followupRecentContacts(itemId: String, offset: Int, limit: Int): HopuFollowupRecentContactPageDTO =
        get("/api/v1/clinic/followups/items/$itemId/recent-contacts?offset=$offset&limit=$limit", forceRefresh = true)

    /**
     * Records of the patient behind follow-ups.
     */
    suspend fun followupPatientRecords(patientId: String): HopuFollowupPatientRecordsDTO =
        get("/api/v1/clinic/followups/patients/$patientId/records", forceRefresh = true)

    /**
     * Visit analysis of one follow-up item.
     */
    suspend fun followupVisitAnalysis(itemId: String): HopuFollowupVisitAnalysisDTO =
        get("/api/v1/clinic/followups/items/$itemId/visit-analysis", forceRefresh = true)

    /**
     * The explicit type arguments fix both the body type and the decoded result type of the
     * generic helper.
     */
    suspend fun submitFollowupFeedback(
        itemId: String,
        channel: String,
        code: String,
        note: String,
    ): HopuFollowupFeedbackResultDTO =
        submitFollowupFeedbackPost<HopuFollowupFeedbackBodyDTO, HopuFollowupFeedbackResultDTO>(
            HopuFollowupFeedbackBodyDTO(channel, code, note),
            "/api/v1/clinic/followups/items/$itemId/feedback",
            "POST",
        )

    /**
     * Rejection carries a reason code and a free-text note.
     */
    suspend fun rejectFollowupItem(itemId: String, code: String, note: String): HopuFollowupRejectResultDTO =
        rejectFollowupItemPost(
            HopuFollowupRejectBodyDTO(code, note),
            "/api/v1/clinic/followups/items/$itemId/reject",
            "POST",
        )

    /**
     * Posts no payload; the answer is a reopen result.
     */
    suspend fun reopenFollowupItem(itemId: String): HopuFollowupReopenResultDTO =
        reopenFollowupItemPost(null, "/api/v1/clinic/followups/items/$itemId/reopen", "POST")

    /**
     * The single-key map is the whole body.
     */
    suspend fun answerFollowupEcho(itemId: String, answer: String): HopuFollowupEchoResultDTO =
        AnswerFollowupEchoPost(
            linkedMapOf("answer" to answer),
            this,
            "/api/v1/clinic/followups/items/$itemId/echo",
            "POST",
        )()

    /**
     * Candidates of one date and type for followupBatchSend.
     */
    suspend fun followupBatchCandidates(date: String, type: String): HopuFollowupBatchCandidatesDTO =
        get("/api/v1/clinic/followups/batch-candidates?date=$date&type=$type", forceRefresh = true)

    /**
     * Sends the batch body as given and returns the combined send result.
     */
    suspend fun followupBatchSend(body: HopuFollowupBatchSendBodyDTO): HopuFollowupSendResultDTO =
        sendFollowupBatchRequest(this, body, "/api/v1/clinic/followups/batch-send", "POST")

    // Doctor-nurse pairings and temporary nurse substitutions (ui/DoctorNursePairingScreen); blank filters are left
    // out.
    private fun pairingQuery(vararg params: Pair<String, Any?>): String =
        params.filter { it.second?.toString()?.isNotBlank() == true }
            .joinToString("&") { "${it.first}=${encode(it.second.toString())}" }

    /**
     * limit and offset are Ints, so their text is never blank and both are always sent; null
     * filters are dropped. Example: doctor "d1", nurse null, status null, 20, 0 gives
     * "doctor_user_id=d1&limit=20&offset=0".
     */
    suspend fun doctorNursePairings(
        doctorUserId: String?,
        nurseUserId: String?,
        status: String?,
        limit: Int,
        offset: Int,
    ): HopuDoctorNursePairingPageDTO =
        get(
            "/api/v1/clinic/doctor-nurse-pairings?" + pairingQuery(
                "doctor_user_id" to doctorUserId,
                "nurse_user_id" to nurseUserId,
                "status" to status,
                "limit" to limit,
                "offset" to offset,
            ),
            forceRefresh = true,
        )

    /**
     * Creates a pairing from the write payload.
     */
    suspend fun createDoctorNursePairing(payload: HopuDoctorNursePairingWriteDTO): HopuDoctorNursePairingDTO =
        createDoctorNursePairingPost(payload, "/api/v1/clinic/doctor-nurse-pairings", "POST")

    /**
     * Three arguments, so this resolves to an updateDoctorNursePairing overload taking the
     * payload, path and method, not to itself.
     */
    suspend fun updateDoctorNursePairing(
        id: String,
        payload: HopuDoctorNursePairingWriteDTO,
    ): HopuDoctorNursePairingDTO =
        updateDoctorNursePairing(payload, "/api/v1/clinic/doctor-nurse-pairings/${encode(id)}", "PATCH")

    /**
     * delete returns the validated text, which is decoded here, so a 2xx answer must carry a JSON
     * body of that DTO.
     */
    suspend fun deleteDoctorNursePairing(id: String): HopuDoctorNursePairingDeleteDTO =
        json.decodeFromString(
            HopuDoctorNursePairingDeleteDTO.serializer(),
            delete("/api/v1/clinic/doctor-nurse-pairings/${encode(id)}"),
        )

    /**
     * Same query rule as doctorNursePairings: null or blank filters dropped, limit and offset
     * always sent.
     */
    suspend fun nurseTemporarySubstitutions(
        absentNurseUserId: String?,
        substituteNurseUserId: String?,
        dateFrom: String?,
        dateTo: String?,
        status: String?,
        limit: Int,
        offset: Int,
    ): HopuNurseTemporarySubstitutionPageDTO = get(
        "/api/v1/clinic/nurse-temporary-substitutions?" + pairingQuery(
            "absent_nurse_user_id" to absentNurseUserId, "substitute_nurse_user_id" to substituteNurseUserId,
            "date_from" to dateFrom, "date_to" to dateTo, "status" to status, "limit" to limit, "offset" to offset,
        ),
        forceRefresh = true,
    )

    /**
     * Creation answers with a mutation DTO rather than the bare substitution.
     */
    suspend fun createNurseTemporarySubstitution(
        payload: HopuNurseTemporarySubstitutionWriteDTO,
    ): HopuNurseTemporarySubstitutionMutationDTO =
        postNurseTemporarySubstitution(payload, "/api/v1/clinic/nurse-temporary-substitutions", "POST")

    /**
     * PATCH of one substitution, answered with a mutation DTO like the create.
     */
    suspend fun updateNurseTemporarySubstitution(
        id: String,
        payload: HopuNurseTemporarySubstitutionWriteDTO,
    ): HopuNurseTemporarySubstitutionMutationDTO =
        patchNurseTemporarySubstitution(payload, "/api/v1/clinic/nurse-temporary-substitutions/${encode(id)}", "PATCH")

    /**
     * As with the pairing delete, the 2xx body is decoded into a result DTO.
     */
    suspend fun deleteNurseTemporarySubstitution(id: String): HopuNurseTemporarySubstitutionDeleteDTO =
        json.decodeFromString(
            HopuNurseTemporarySubstitutionDeleteDTO.serializer(),
            delete("/api/v1/clinic/nurse-temporary-substitutions/${encode(id)}"),
        )

    // role: "doctor" or "nurse".
    suspend fun pairingStaffOptions(role: String, limit: Int = 100, offset: Int = 0): HopuPairingStaffOptionPageDTO =
        get(
            "/api/v1/clinic/doctor-nurse-pairings/staff-options?" + pairingQuery(
                "role" to role,
                "limit" to limit,
                "offset" to offset,
            ),
            forceRefresh = true,
        )

    // The assistant chat (ui/ChatScreen): messages, proposed actions, hold-to-talk voice streams, a patient opened from
    // a card.
    suspend fun assistantMessage(conversationId: String?, text: String, operationId: String): HopuAssistantMessageDTO =
        assistantPost(
            "/api/v1/assistant/messages",
            json.encodeToString(
                HopuAssistantMessageIn.serializer(),
                HopuAssistantMessageIn(conversationId, text, operationId),
            ),
        )

    /**
     * Posts the conversation and operation ids to the action's confirm route, decoded by
     * assistantPost.
     */
    suspend fun confirmAssistantAction(
        actionId: String,
        conversationId: String?,
        operationId: String,
    ): HopuAssistantMessageDTO =
        assistantPost(
            "/api/v1/assistant/actions/${encode(actionId)}/confirm",
            json.encodeToString(HopuAssistantActionIn.serializer(), HopuAssistantActionIn(conversationId, operationId)),
        )

    /**
     * Same body as confirmAssistantAction, sent to the cancel route.
     */
    suspend fun cancelAssistantAction(
        actionId: String,
        conversationId: String?,
        operationId: String,
    ): HopuAssistantMessageDTO =
        assistantPost(
            "/api/v1/assistant/actions/${encode(actionId)}/cancel",
            json.encodeToString(HopuAssistantActionIn.serializer(), HopuAssistantActionIn(conversationId, operationId)),
        )

    /**
     * Posts no payload; the id it returns is used by the chunk, cancel and result calls.
     */
    suspend fun startAssistantVoiceStream(): HopuAssistantVoiceRecognitionDTO =
        startAssistantVoiceStreamPost(null, this, "/api/v1/assistant/voice-recognitions/streams", "POST")

    // One chunk of 16 kHz mono PCM, in order from index 0.
    suspend fun appendAssistantVoiceStreamChunk(
        streamId: String,
        index: Int,
        chunk: ByteArray,
    ): HopuAssistantVoiceRecognitionDTO =
        await(
            okHttp.newCall(
                requestBuilder("/api/v1/assistant/voice-recognitions/streams/${encode(streamId)}/chunks?index=$index")
                    .post(chunk.toRequestBody("application/octet-stream".toMediaType()))
                    .build(),
            ),
        )
            .use { json.decodeFromString(HopuAssistantVoiceRecognitionDTO.serializer(), validate(it)) }

    /**
     * Drops the stream; the response body is discarded.
     */
    suspend fun cancelAssistantVoiceStream(streamId: String) {
        delete("/api/v1/assistant/voice-recognitions/streams/${encode(streamId)}")
    }

    /**
     * Reads from voice-recognitions/{id}, without the streams segment the chunk and cancel routes
     * use.
     */
    suspend fun assistantVoiceStreamResult(streamId: String): HopuAssistantVoiceRecognitionDTO =
        get("/api/v1/assistant/voice-recognitions/${encode(streamId)}", forceRefresh = true)

    /**
     * One patient by id; assistant cards open patients through it.
     */
    suspend fun patient(id: String): HopuPatientDTO = get("/api/v1/clinic/patients/${encode(id)}", forceRefresh = true)

    /**
     * Shared by the message, confirm and cancel calls: post the JSON, validate, then decode one
     * message DTO.
     */
    private suspend fun assistantPost(path: String, body: String): HopuAssistantMessageDTO =
        await(okHttp.newCall(requestBuilder(path).post(body.toRequestBody(JSON)).build()))
            .use { json.decodeFromString(HopuAssistantMessageDTO.serializer(), validate(it)) }

    // Staff and role permissions (ui/SystemScreen): the clinic's staff list, create, edit, delete; saving the matrix.
    suspend fun staff(): List<HopuStaffDTO> = get("/api/v1/clinic/staff", forceRefresh = true)

    /**
     * Creates a staff member from the write payload.
     */
    suspend fun createStaff(payload: HopuStaffWriteDTO): HopuStaffDTO =
        postStaff(payload, "/api/v1/clinic/staff", "POST")

    /**
     * This overload takes the path first, then the payload and PUT, so it is not a call to this
     * function.
     */
    suspend fun updateStaff(id: String, payload: HopuStaffWriteDTO): HopuStaffDTO =
        updateStaff("/api/v1/clinic/staff/${encode(id)}", payload, "PUT")

    /**
     * The response body is discarded; only a non-2xx answer raises.
     */
    suspend fun deleteStaff(id: String) {
        delete("/api/v1/clinic/staff/${encode(id)}")
    }

    /**
     * Sends the whole matrix wrapped in a save DTO and returns the rows as the server stored them.
     */
    suspend fun saveRolePermissions(rows: List<HopuRolePermissionDTO>): List<HopuRolePermissionDTO> =
        saveRolePermissionsRequest(this, HopuRolePermissionSaveDTO(rows), "/api/v1/clinic/permissions", "PUT")

    // One recording and its rebinding to another patient (the task board's visit recordings; the Recordings module
    // shares them).
    suspend fun recording(id: String): HopuRecordingDTO =
        get("/api/v1/clinic/recordings/${encode(id)}", forceRefresh = true)

    /**
     * Sends scene.apiValue; claimRecording posts the same DTO to the same route with a raw scene
     * string.
     */
    suspend fun rebindRecording(id: String, patientId: String, scene: RecordingScene): HopuRecordingDTO =
        rebindRecordingRequest(
            HopuRecordingRebindDTO(patientId, scene.apiValue),
            "/api/v1/clinic/recordings/${encode(id)}/rebind",
            "POST",
        )

    // Task board (ui/TaskBoardScreen): visit recordings, the business checkup and the monthly assessment.
    suspend fun visitRecordingSummary(range: String): HopuVisitRecordingSummaryDTO =
        get("/api/v1/clinic/task-board/visit-recordings/summary?range=${encode(range)}", forceRefresh = true)

    /**
     * range and status are encoded; limit and offset go in as numbers.
     */
    suspend fun visitRecordingFlows(
        range: String,
        status: String,
        limit: Int,
        offset: Int,
    ): HopuVisitRecordingFlowPageDTO =
        get(
            "/api/v1/clinic/task-board/visit-recordings/flows?range=${encode(range)}&status=${encode(status)}&limit=$limit&offset=$offset",
            forceRefresh = true,
        )

    /**
     * One flow of the visit recordings board.
     */
    suspend fun visitRecordingFlow(flowId: String): HopuVisitRecordingFlowDTO =
        get("/api/v1/clinic/task-board/visit-recordings/flows/${encode(flowId)}", forceRefresh = true)

    /**
     * Reads the business checkup summary.
     */
    suspend fun businessCheckupSummary(): HopuBusinessCheckupSummaryDTO =
        get("/api/v1/clinic/task-board/checkup/summary", forceRefresh = true)

    /**
     * Posts no payload; the answer is a refresh DTO.
     */
    suspend fun refreshBusinessCheckup(): HopuBusinessCheckupRefreshDTO =
        refreshBusinessCheckupPost(null, "/api/v1/clinic/task-board/checkup/refresh", "POST")

    /**
     * Current targets of the business checkup.
     */
    suspend fun businessCheckupTargets(): HopuBusinessCheckupTargetsDTO =
        get("/api/v1/clinic/task-board/checkup/targets", forceRefresh = true)

    /**
     * Sends the overrides map as given, including keys whose value is null.
     */
    suspend fun updateBusinessCheckupTargets(overrides: Map<String, Double?>): HopuBusinessCheckupTargetsDTO =
        updateBusinessCheckupTargetsPut(
            HopuBusinessCheckupTargetsUpdateBody(overrides),
            "/api/v1/clinic/task-board/checkup/targets",
            "PUT",
        )

    /**
     * keyword is trimmed and always sent, even when empty as "keyword=", and failingOnly goes in
     * as "true" or "false". Example: month "2024-05", role "all", keyword " Li ", true, 20, 0
     * gives "...keyword=Li&failing_only=true&limit=20&offset=0".
     */
    suspend fun monthlyBoard(
        month: String,
        role: String,
        keyword: String,
        failingOnly: Boolean,
        limit: Int,
        offset: Int,
    ): HopuMonthlyBoardDTO =
        get(
            "/api/v1/clinic/task-board/monthly?month=${encode(month)}&role=${encode(role)}&keyword=${encode(keyword.trim())}&failing_only=$failingOnly&limit=$limit&offset=$offset",
            forceRefresh = true,
        )

    /**
     * Daily figures of one staff member for one dimension of the month.
     */
    suspend fun monthlyPersonDays(month: String, staffId: String, dimension: String): HopuMonthlyPersonDaysDTO =
        get(
            "/api/v1/clinic/task-board/monthly/days?month=${encode(month)}&staff_id=${encode(staffId)}&dimension=${encode(dimension)}",
            forceRefresh = true,
        )

    /**
     * Follow-up items of one day, up to limit.
     */
    suspend fun monthlyFollowupDay(date: String, limit: Int): HopuMonthlyFollowupDayDTO =
        get("/api/v1/clinic/task-board/monthly/followup-items?date=${encode(date)}&limit=$limit", forceRefresh = true)

    /**
     * Paged leave list of one month, 50 per page by default.
     */
    suspend fun monthlyConsultationLeave(
        month: String,
        limit: Int = 50,
        offset: Int = 0,
    ): HopuMonthlyConsultationLeavePageDTO =
        get(
            "/api/v1/clinic/task-board/monthly/consultation-leave?month=${encode(month)}&limit=$limit&offset=$offset",
            forceRefresh = true,
        )

    // Sends the person's revision, so a leave edited elsewhere meanwhile is refused.
    suspend fun updateMonthlyConsultationLeave(
        month: String,
        person: HopuMonthlyConsultationLeavePersonDTO,
        dates: List<String>,
        manualDates: List<String>,
        workingDates: List<String>,
    ) {
        // Two arguments, so this is a different overload taking the body and path. staffId and
        // revision come from the person object, the dates from the caller.
        updateMonthlyConsultationLeave(
            HopuMonthlyConsultationLeaveUpdateBody(
                month,
                person.staffId,
                dates,
                person.revision,
                manualDates,
                workingDates,
            ),
            "/api/v1/clinic/task-board/monthly/consultation-leave", "PUT",
        )
    }

    /**
     * Current thresholds of the monthly board.
     */
    suspend fun monthlyThresholds(): HopuMonthlyThresholdsDTO =
        get("/api/v1/clinic/task-board/monthly/thresholds", forceRefresh = true)

    /**
     * Sends the map as given, including null values.
     */
    suspend fun updateMonthlyThresholds(thresholds: Map<String, Double?>): HopuMonthlyThresholdsDTO =
        putMonthlyThresholds(
            HopuMonthlyThresholdsUpdateBody(thresholds),
            "/api/v1/clinic/task-board/monthly/thresholds",
            "PUT",
        )

    // Tasks (ui/TaskScreen): the paged list with its filters, one task, completing, ignoring, growth-task steps and
    // consultations.
    private fun taskQuery(vararg params: Pair<String, Any?>): String =
        params.filter { it.second != null && it.second.toString().isNotBlank() }
            .joinToString("&") { (key, value) -> "$key=${encode(value.toString())}" }

    /**
     * Null or blank values are dropped. assist uses takeIf, so false becomes null and is left out,
     * while true is sent as "assist=true". view is required but is also dropped if blank. limit
     * and offset are always sent.
     */
    suspend fun tasks(
        owner: String?, view: String, category: String?, visitStatus: String?, patientId: String?, keyword: String?,
        dueFrom: String?, dueTo: String?, assistOn: Boolean, limit: Int, offset: Int,
    ): HopuTaskListResponse = get(
        "/api/v1/clinic/tasks?" + taskQuery(
            "owner" to owner,
            "view" to view,
            "category" to category,
            "visit_status" to visitStatus,
            "patient_id" to patientId,
            "keyword" to keyword,
            "due_from" to dueFrom,
            "due_to" to dueTo,
            "assist" to assistOn.takeIf { it },
            "limit" to limit,
            "offset" to offset,
        ),
        forceRefresh = true,
    )

    /**
     * One task by id.
     */
    suspend fun task(id: String): HopuTaskDTO = get("/api/v1/clinic/tasks/${encode(id)}", forceRefresh = true)

    /**
     * A null note is sent as "". expectedRowVersion carries the row version the caller last read.
     */
    suspend fun completeTask(
        id: String,
        notes: String?,
        feedbackChannel: String,
        recordingIds: List<String>,
        expectedRowVersion: Int,
    ): HopuTaskDTO =
        execute<HopuTaskCompletePayload, HopuTaskDTO>(
            HopuTaskCompletePayload(notes.orEmpty(), feedbackChannel, recordingIds, expectedRowVersion),
            "/api/v1/clinic/tasks/${encode(id)}/complete",
            "POST",
        )

    /**
     * Shares the ignore route with ignoreAiTask but posts no payload and decodes a plain map.
     */
    suspend fun ignoreTask(id: String): Map<String, String> =
        ignoreTaskPost(null, "/api/v1/clinic/tasks/${encode(id)}/ignore", "POST")

    /**
     * Same route as ignoreTask with a payload of reason code, note, defer date and row version;
     * the answer is the updated task.
     */
    suspend fun ignoreAiTask(
        id: String,
        reasonCode: String,
        note: String?,
        deferUntil: String?,
        rowVersion: Int,
    ): HopuTaskDTO =
        ignoreAiTaskPost(
            HopuTaskIgnorePayload(reasonCode, note, deferUntil, rowVersion),
            "/api/v1/clinic/tasks/${encode(id)}/ignore",
            "POST",
        )

    /**
     * Completion details of one task.
     */
    suspend fun taskCompletion(id: String): HopuTaskCompletionDetailDTO =
        get("/api/v1/clinic/tasks/${encode(id)}/completion", forceRefresh = true)

    /**
     * The verdict, note and row version go in one payload.
     */
    suspend fun submitSpotCheckResult(
        taskId: String,
        verdict: String,
        note: String,
        rowVersion: Int,
    ): HopuSpotCheckResultDTO =
        execute<HopuSpotCheckResultPayload, HopuSpotCheckResultDTO>(
            HopuSpotCheckResultPayload(verdict, note, rowVersion),
            "/api/v1/clinic/tasks/${encode(taskId)}/spot-check",
            "POST",
        )

    /**
     * The feedback DTO is both the body and the decoded result type.
     */
    suspend fun saveNextVisitFeedback(taskId: String, feedback: HopuNextVisitFeedbackDTO): HopuNextVisitFeedbackDTO =
        execute<HopuNextVisitFeedbackDTO, HopuNextVisitFeedbackDTO>(
            feedback,
            "/api/v1/clinic/tasks/${encode(taskId)}/next-visit-feedback",
            "POST",
        )

    // decision: "enter" or "skip" a consultation; consultantUserId when the server asks for one.
    suspend fun completeGrowthTask(
        id: String,
        decision: String? = null,
        consultantUserId: String? = null,
    ): HopuTaskDTO =
        execute<Map<String, String>, HopuTaskDTO>(
            listOfNotNull(decision?.let { "decision" to it }, consultantUserId?.let { "consultant_user_id" to it })
                .toMap(),
            "/api/v1/clinic/growth-tasks/${encode(id)}/complete", "POST",
        )

    /**
     * Posts no payload; the answer is the task.
     */
    suspend fun skipGrowthTask(id: String): HopuTaskDTO =
        execute<Map<String, String>, HopuTaskDTO>(null, "/api/v1/clinic/growth-tasks/${encode(id)}/skip", "POST")

    /**
     * Moves the growth task to the given owner.
     */
    suspend fun transferGrowthTask(id: String, ownerStaffId: String): HopuTaskDTO =
        execute<Map<String, String>, HopuTaskDTO>(
            mapOf("owner_staff_id" to ownerStaffId),
            "/api/v1/clinic/growth-tasks/${encode(id)}/transfer",
            "POST",
        )

    /**
     * Both ids are encoded into the path; the reason is the only body field.
     */
    suspend fun abandonParallelConsultation(visitFlowId: String, consultationId: String, reason: String): HopuTaskDTO =
        execute<Map<String, String>, HopuTaskDTO>(
            mapOf("reason" to reason),
            "/api/v1/clinic/visit-flows/${encode(visitFlowId)}/consultation-tasks/${encode(consultationId)}/abandon",
            "POST",
        )

    // The visit's full-mouth steps a visit task offers: refusing or closing the panoramic follow-up, skipping intraoral
    // photos.
    suspend fun refuseVisitFlowFullMouth(flowId: String, reason: String): HopuFullMouthRecordDTO =
        refuseVisitFlowFullMouthPost(
            mapOf("reason" to reason),
            "/api/v1/clinic/visit-flows/${encode(flowId)}/full-mouth/refuse",
            "POST",
        )

    /**
     * Posts no payload to the close route.
     */
    suspend fun closeVisitFlowFullMouth(flowId: String): HopuFullMouthRecordDTO =
        closeVisitFlowFullMouthPost(null, this, "/api/v1/clinic/visit-flows/${encode(flowId)}/full-mouth/close", "POST")

    /**
     * Posts no payload and answers with the chairside state.
     */
    suspend fun skipChairsideIntraoral(flowId: String): HopuChairsideStateDTO =
        skipChairsideIntraoralPost(
            null,
            this,
            "/api/v1/clinic/visit-flows/${encode(flowId)}/full-mouth/skip-intraoral",
            "POST",
        )

    // Patients (ui/PatientsScreen, 患者中心): list and stats with their filters, one patient, create, edit, owners,
    // field history, profile facts, family contacts; quick notes and their hold-to-talk voice streams.
    private fun patientQuery(vararg params: Pair<String, Any?>): String =
        params.filter { it.second != null && it.second.toString().isNotBlank() }
            .joinToString("&") { "${it.first}=${encode(it.second.toString())}" }

    /**
     * mine is a non-null Boolean, so "mine=false" or "mine=true" is always sent; the Boolean?
     * filters are sent only when non-null, other null or blank filters are dropped. Some names
     * differ from the parameters: projectStatusFilter goes out as project_value,
     * salesAssigneeFilter as sales_owner, doctorAssigneeFilter as doctor_owner.
     */
    suspend fun patients(
        limit: Int = 20,
        offset: Int = 0,
        mine: Boolean = false,
        keyword: String? = null,
        stage: String? = null,
        leadSource: String? = null,
        intentLevel: String? = null,
        dealPossibilityFilter: String? = null,
        projectStatusFilter: String? = null,
        customerLevelFilter: String? = null,
        ownerFilter: String? = null,
        salesAssigneeFilter: String? = null,
        doctorAssigneeFilter: String? = null,
        hasOralAssessment: Boolean? = null,
        oralWechatAdded: Boolean? = null, createdStart: String? = null, createdEnd: String? = null,
    ): List<HopuPatientDTO> = get("/api/v1/clinic/patients?" + patientQuery(
        "limit" to limit,
        "offset" to offset,
        "mine" to mine,
        "keyword" to keyword,
        "stage" to stage,
        "lead_source" to leadSource,
        "intent_level" to intentLevel,
        "deal_possibility" to dealPossibilityFilter,
        "project_value" to projectStatusFilter,
        "customer_level" to customerLevelFilter,
        "owner" to ownerFilter,
        "sales_owner" to salesAssigneeFilter,
        "doctor_owner" to doctorAssigneeFilter,
        "has_oral_assessment" to hasOralAssessment,
        "oral_wechat_added" to oralWechatAdded,
        "created_start" to createdStart,
        "created_end" to createdEnd,
    ), forceRefresh = true)

    /**
     * time_window is sent whenever it is not blank; the other filters follow the same dropping
     * rule and renames as in patients.
     */
    suspend fun patientStats(
        timeWindow: String,
        start: String?,
        end: String?,
        keyword: String?,
        stage: String?,
        leadSource: String?,
        intentLevel: String?,
        dealPossibilityFilter: String?,
        projectStatusFilter: String?,
        customerLevelFilter: String?,
        ownerFilter: String?,
        salesAssigneeFilter: String?,
        doctorAssigneeFilter: String?,
        hasOralAssessment: Boolean?,
        oralWechatAdded: Boolean?,
    ): HopuPatientStatsDTO = get("/api/v1/clinic/patients/stats?" + patientQuery(
        "time_window" to timeWindow,
        "start" to start,
        "end" to end,
        "keyword" to keyword,
        "stage" to stage,
        "lead_source" to leadSource,
        "intent_level" to intentLevel,
        "deal_possibility" to dealPossibilityFilter,
        "project_value" to projectStatusFilter,
        "customer_level" to customerLevelFilter,
        "owner" to ownerFilter,
        "sales_owner" to salesAssigneeFilter,
        "doctor_owner" to doctorAssigneeFilter,
        "has_oral_assessment" to hasOralAssessment, "oral_wechat_added" to oralWechatAdded,
    ), forceRefresh = true)

    /**
     * Creates a patient from the write payload.
     */
    suspend fun createPatient(payload: HopuPatientWriteDTO): HopuPatientDTO =
        postPatient(payload, "/api/v1/clinic/patients", "POST")

    /**
     * PATCH with an update DTO, a different type from the create payload.
     */
    suspend fun updatePatient(id: String, payload: HopuPatientUpdateDTO): HopuPatientDTO =
        patchPatient(payload, "/api/v1/clinic/patients/${encode(id)}", "PATCH")

    /**
     * The path comes first in this overload, so the call does not resolve to itself.
     */
    suspend fun updatePatientOwners(id: String, payload: HopuPatientOwnerUpdateDTO): HopuPatientDTO =
        updatePatientOwners("/api/v1/clinic/patients/${encode(id)}/owners", payload, "PATCH")

    /**
     * Both the patient id and the field key are encoded into the path.
     */
    suspend fun patientProfileFieldHistory(id: String, fieldKey: String): HopuProfileFieldHistoryDTO =
        get("/api/v1/clinic/patients/${encode(id)}/profile-fields/${encode(fieldKey)}/history", forceRefresh = true)

    /**
     * Summary of the patient's profile facts.
     */
    suspend fun patientProfileFactsOverview(id: String): HopuProfileFactOverviewDTO =
        get("/api/v1/clinic/patients/${encode(id)}/profile-facts/summary", forceRefresh = true)

    /**
     * A null or blank category is left out; limit and offset are always sent.
     */
    suspend fun patientProfileFacts(
        patientId: String,
        limit: Int,
        offset: Int,
        category: String?,
    ): HopuProfileFactPageDTO =
        get(
            "/api/v1/clinic/patients/${encode(patientId)}/profile-facts?" + patientQuery(
                "limit" to limit,
                "offset" to offset,
                "category" to category,
            ),
            forceRefresh = true,
        )

    /**
     * Family links of one patient.
     */
    suspend fun patientFamily(id: String): HopuPatientFamilyDTO =
        get("/api/v1/clinic/patients/${encode(id)}/family", forceRefresh = true)

    // A null contact clears the patient's family contact.
    suspend fun updatePatientFamilyContact(
        patientId: String,
        contactPatientId: String?,
        relationToContact: String?,
    ): HopuPatientDTO =
        patchPatientFamilyContact(
            HopuPatientFamilyContactUpdateDTO(contactPatientId.orEmpty(), relationToContact),
            "/api/v1/clinic/patients/${encode(patientId)}/family-contact",
            "PATCH",
        )

    // source: "text" or "voice"; a voice note carries its audio file.
    suspend fun createQuickNote(
        patientId: String,
        body: String,
        file: File? = null,
        source: String = if (file == null) "text" else "voice",
    ): HopuQuickNoteDTO =
        postMultipartOptionalFile(
            mapOf("content" to body, "input_type" to source),
            file,
            "file",
            "audio/wav",
            "/api/v1/clinic/patients/${encode(patientId)}/quick-notes",
        )

    /**
     * One quick note by id.
     */
    suspend fun quickNote(id: String): HopuQuickNoteDTO =
        get("/api/v1/clinic/quick-notes/${encode(id)}", forceRefresh = true)

    /**
     * Profile changes drawn from one quick note.
     */
    suspend fun quickNoteProfileImpacts(id: String): HopuQuickNoteProfileImpactsDTO =
        get("/api/v1/clinic/quick-notes/${encode(id)}/profile-impacts", forceRefresh = true)

    /**
     * The response body is discarded.
     */
    suspend fun deleteQuickNote(id: String) {
        delete("/api/v1/clinic/quick-notes/${encode(id)}")
    }

    /**
     * Posts no payload and returns the id used by the chunk, cancel and result calls below.
     */
    suspend fun startQuickNoteVoiceStream(): HopuAssistantVoiceRecognitionDTO =
        startQuickNoteVoiceStreamPost(null, this, "/api/v1/clinic/quick-notes/voice-recognitions/streams", "POST")

    /**
     * Same exchange as appendAssistantVoiceStreamChunk under the quick-note routes: raw bytes as
     * application/octet-stream with the index in the query.
     */
    suspend fun appendQuickNoteVoiceStreamChunk(
        streamId: String,
        index: Int,
        chunk: ByteArray,
    ): HopuAssistantVoiceRecognitionDTO =
        await(
            okHttp.newCall(
                requestBuilder(
                    "/api/v1/clinic/quick-notes/voice-recognitions/streams/${encode(streamId)}/chunks?index=$index",
                ).post(chunk.toRequestBody("application/octet-stream".toMediaType())).build(),
            ),
        )
            .use { json.decodeFromString(HopuAssistantVoiceRecognitionDTO.serializer(), validate(it)) }

    /**
     * Drops the stream; the response body is discarded.
     */
    suspend fun cancelQuickNoteVoiceStream(streamId: String) {
        delete("/api/v1/clinic/quick-notes/voice-recognitions/streams/${encode(streamId)}")
    }

    /**
     * Like the assistant stream, the result path drops the streams segment.
     */
    suspend fun quickNoteVoiceStreamResult(streamId: String): HopuAssistantVoiceRecognitionDTO =
        get("/api/v1/clinic/quick-notes/voice-recognitions/${encode(streamId)}", forceRefresh = true)

    // Archiving an assessment (AssessmentArchiveFlow): the phone with its relation ("self" or "guardian").
    suspend fun authorizeOralAssessment(id: String, phone: String, phoneRelation: String): HopuOralAssessmentDTO =
        AuthorizeOralAssessmentPost(
            HopuOralAssessmentAuthorizeDTO(phone, phoneRelation),
            this,
            "/api/v1/clinic/oral-assessments/${encode(id)}/authorize",
            "POST",
        )()

    // Chairside intraoral capture (口内照) and the full-mouth record: photos and findings of a visit, the doctor's
    // confirmation, the report and its PDF.
    suspend fun chairsideCapture(flowId: String): HopuChairsideStateDTO =
        get("/api/v1/clinic/visit-flows/${encode(flowId)}/chairside", forceRefresh = true)
    /**
     * The idempotency key travels in the JSON payload, not in the Idempotency-Key header that
     * executeProtectedPost uses.
     */
    suspend fun createChairsidePhotoSession(flowId: String, idempotencyKey: String): HopuChairsideSessionDTO =
        createChairsidePhotoSessionPost(
            HopuChairsidePhotoSessionPayload(idempotencyKey),
            "/api/v1/clinic/visit-flows/${encode(flowId)}/chairside/photo-sessions",
            "POST",
        )
    /**
     * Named arguments select an overload taking path and body; the null body means no payload.
     */
    suspend fun finalizeChairsidePhoto(recordId: String, photoId: String): HopuChairsideStateDTO =
        finalizeChairsidePhoto(
            path = "/api/v1/clinic/chairside/${encode(recordId)}/photos/${encode(photoId)}/finalize",
            body = null,
        )
    /**
     * Shares the generic submitChairsideCapturePost with submit, transit confirm and analyze, each
     * with its own type arguments.
     */
    suspend fun addChairsideFinding(recordId: String, payload: HopuChairsideFindingPayload): HopuChairsideStateDTO =
        submitChairsideCapturePost<HopuChairsideFindingPayload, HopuChairsideStateDTO>(
            payload,
            "/api/v1/clinic/chairside/${encode(recordId)}/findings",
            "POST",
        )
    /**
     * PUT of one finding, answered with the whole chairside state.
     */
    suspend fun updateChairsideFinding(
        recordId: String,
        findingId: String,
        change: HopuChairsideFindingUpdatePayload,
    ): HopuChairsideStateDTO =
        updateChairsideFindingPut(
            change,
            "/api/v1/clinic/chairside/${encode(recordId)}/findings/${encode(findingId)}",
            "PUT",
        )
    /**
     * Sends only the stage value.
     */
    suspend fun updateChairsideDentitionStage(recordId: String, stage: String): HopuChairsideStateDTO =
        updateChairsideDentitionStagePut(
            HopuChairsideDentitionStagePayload(stage),
            "/api/v1/clinic/chairside/${encode(recordId)}/dentition-stage",
            "PUT",
        )
    /**
     * Goes through chairsideDelete, which decodes the remaining chairside state.
     */
    suspend fun deleteChairsidePhoto(recordId: String, photoId: String): HopuChairsideStateDTO =
        chairsideDelete("/api/v1/clinic/chairside/${encode(recordId)}/photos/${encode(photoId)}")
    /**
     * Like deleteChairsidePhoto, returns the state after the removal.
     */
    suspend fun deleteChairsideFinding(recordId: String, findingId: String): HopuChairsideStateDTO =
        chairsideDelete("/api/v1/clinic/chairside/${encode(recordId)}/findings/${encode(findingId)}")
    /**
     * A null payload with Map<String, String> as the nominal body type.
     */
    suspend fun submitChairsideCapture(recordId: String): HopuChairsideStateDTO =
        submitChairsideCapturePost<Map<String, String>, HopuChairsideStateDTO>(
            null,
            "/api/v1/clinic/chairside/${encode(recordId)}/submit",
            "POST",
        )
    /**
     * Sends a payload built from its defaults.
     */
    suspend fun confirmChairsideNoIssue(recordId: String): HopuChairsideStateDTO =
        confirmChairsideNoIssuePost(
            HopuChairsideNoIssuePayload(),
            "/api/v1/clinic/chairside/${encode(recordId)}/no-issue",
            "POST",
        )
    /**
     * The default "" is sent as an empty signing doctor id rather than left out.
     */
    suspend fun confirmChairsideReport(recordId: String, signingDoctorId: String = ""): HopuChairsideStateDTO =
        confirmChairsideReportPost(
            HopuChairsideConfirmPayload(signingDoctorId),
            "/api/v1/clinic/chairside/${encode(recordId)}/confirm",
            "POST",
        )
    /**
     * The checklist shown before the report is confirmed.
     */
    suspend fun chairsideConfirmChecklist(recordId: String): HopuChairsideChecklistDTO =
        get("/api/v1/clinic/chairside/${encode(recordId)}/confirm-checklist", forceRefresh = true)
    /**
     * The transit DTO is sent as the body.
     */
    suspend fun chairsideConfirmTransit(recordId: String, transit: HopuChairsideTransitDTO): HopuChairsideStateDTO =
        submitChairsideCapturePost<HopuChairsideTransitDTO, HopuChairsideStateDTO>(
            transit,
            "/api/v1/clinic/chairside/${encode(recordId)}/confirm-transit",
            "POST",
        )
    /**
     * Report preview as data; the PDF is fetched separately.
     */
    suspend fun chairsideReportPreview(recordId: String): HopuChairsideReportPreviewDTO =
        get("/api/v1/clinic/chairside/${encode(recordId)}/report-preview", forceRefresh = true)
    /**
     * Fetches the chairside report.pdf through chairsideReportPreviewPdf, not the assessment one.
     */
    suspend fun fullMouthChairsidePdf(recordId: String): ByteArray =
        chairsideReportPreviewPdf(recordId, assessment = false)
    /**
     * All full-mouth records of a patient.
     */
    suspend fun patientFullMouthRecords(patientId: String): List<HopuFullMouthRecordDTO> =
        get("/api/v1/clinic/patients/${encode(patientId)}/full-mouth-records", forceRefresh = true)
    /**
     * Posts no payload; the answer is a sync job DTO.
     */
    suspend fun analyzeFullMouthRecord(recordId: String): HopuPanoramicSyncJobDTO =
        submitChairsideCapturePost<Map<String, String>, HopuPanoramicSyncJobDTO>(
            null,
            "/api/v1/clinic/full-mouth-records/${encode(recordId)}/analyze",
            "POST",
        )
    // One tooth's issue tags as the doctor confirms them; the record's other teeth and texts go back unchanged.
    suspend fun updateFullMouthToothTags(
        record: HopuFullMouthRecordDTO,
        toothCode: String,
        tags: List<String>,
    ): HopuFullMouthRecordDTO {
        // toothFindings are used when present; an empty list falls back to findings.
        val teeth = record.toothFindings.ifEmpty { record.findings }
        // Each row keeps code and name (null becomes ""), the AI tags and the doctor tags. Every
        // row whose code equals toothCode gets the new tags, including duplicates.
        val rows = teeth.map { f ->
            HopuFullMouthToothFindingPayload(
                f.toothCode.orEmpty(),
                f.toothName.orEmpty(),
                f.aiIssueTags,
                if (f.toothCode == toothCode) tags else f.doctorIssueTags,
            )
        }
        // The other fields are rebuilt from the record, with null texts as "" and a null
        // reportReady as false; the third field is always an empty list. When no row has the code,
        // a row with an empty name and no AI tags is appended. Example: teeth 11 and 12 with
        // toothCode "21" gives three rows.
        val payload = HopuFullMouthDoctorConfirmPayload(
            record.doctorSummary.orEmpty(),
            record.overallSummary.orEmpty(),
            emptyList(),
            record.suggestedNextStep.orEmpty(),
            record.reportReady == true,
            if (teeth.any { it.toothCode == toothCode }) rows
            else rows + HopuFullMouthToothFindingPayload(toothCode, "", emptyList(), tags),
        )
        // Three arguments, so this resolves to an overload taking payload, path and method.
        return updateFullMouthToothTags(
            payload,
            "/api/v1/clinic/full-mouth-records/${encode(record.id.orEmpty())}/tooth-tags",
            "PUT",
        )
    }
    /**
     * Shared by the chairside photo and finding deletes; unlike delete it decodes the 2xx body
     * into the current chairside state.
     */
    private suspend fun chairsideDelete(
        path: String,
    ): HopuChairsideStateDTO = kotlinx.coroutines.withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO; validate throws on non-2xx before any decoding.
        okHttp.newCall(requestBuilder(path).delete().build())
            .await()
            .use { json.decodeFromString(HopuChairsideStateDTO.serializer(), validate(it)) }
    }

    // Visit flows (ui/VisitFlowsScreen, ui/VisitFlowDetailScreen): the day's list by status, one flow, nodes,
    // consultations, management.
    suspend fun visitFlows(date: String, status: String?, limit: Int, offset: Int): HopuVisitFlowListResponse =
        get(
            "/api/v1/clinic/visit-flows?date=${encode(date)}&limit=$limit&offset=$offset" +
                (status?.let { "&status=${encode(it)}" } ?: ""),
            forceRefresh = true,
        )

    /**
     * One visit flow by id.
     */
    suspend fun visitFlow(id: String): HopuVisitFlowDTO =
        get("/api/v1/clinic/visit-flows/${encode(id)}", forceRefresh = true)

    // decision: "enter" (open the node) or null (complete it); CONSULTANT_SELECTION_REQUIRED asks for consultantUserId.
    suspend fun completeVisitFlowNode(
        flowId: String,
        nodeId: String,
        decision: String?,
        consultantUserId: String?,
    ): HopuVisitFlowDTO =
        completeVisitFlowNodePost(
            listOfNotNull(
                decision?.let { "decision" to it },
                consultantUserId?.takeIf { it.isNotBlank() }?.let { "consultant_user_id" to it },
            ).toMap(),
            "/api/v1/clinic/visit-flows/${encode(flowId)}/nodes/${encode(nodeId)}/complete",
            "POST",
        )

    /**
     * This overload takes the path first; the owner change is sent as POST.
     */
    suspend fun updateVisitFlowNodeOwner(flowId: String, nodeId: String, ownerUserId: String): HopuVisitFlowDTO =
        updateVisitFlowNodeOwner(
            "/api/v1/clinic/visit-flows/${encode(flowId)}/nodes/${encode(nodeId)}/owner",
            mapOf("owner_user_id" to ownerUserId),
            "POST",
        )

    /**
     * Uses the same helper as restartVisitFlow and assignVisitFlowConsultant, here with a
     * consultant body on the consultations route.
     */
    suspend fun addVisitFlowConsultation(flowId: String, consultantUserId: String): HopuVisitFlowDTO =
        restartVisitFlowPost(
            mapOf("consultant_user_id" to consultantUserId),
            "/api/v1/clinic/visit-flows/${encode(flowId)}/consultations",
            "POST",
        )

    /**
     * The target and note form the body; both ids are encoded into the path.
     */
    suspend fun deferVisitFlowConsultation(
        flowId: String,
        taskId: String,
        target: String,
        note: String,
    ): HopuVisitFlowDTO =
        postDeferVisitFlowConsultation(
            mapOf("target" to target, "note" to note),
            "/api/v1/clinic/visit-flows/${encode(flowId)}/consultations/${encode(taskId)}/defer",
            "POST",
        )

    /**
     * Only the note is sent.
     */
    suspend fun skipVisitFlowConsultation(flowId: String, taskId: String, note: String): HopuVisitFlowDTO =
        skipVisitFlowConsultationPost(
            mapOf("note" to note),
            this,
            "/api/v1/clinic/visit-flows/${encode(flowId)}/consultations/${encode(taskId)}/skip",
            "POST",
        )

    /**
     * Posts the consultant to one consultation's consultant route through the same helper as
     * addVisitFlowConsultation.
     */
    suspend fun assignVisitFlowConsultant(
        flowId: String,
        consultationId: String,
        consultantUserId: String,
    ): HopuVisitFlowDTO =
        restartVisitFlowPost(
            mapOf("consultant_user_id" to consultantUserId),
            "/api/v1/clinic/visit-flows/${encode(flowId)}/consultations/${encode(consultationId)}/consultant",
            "POST",
        )

    /**
     * The reason is the whole body.
     */
    suspend fun cancelVisitFlow(id: String, reason: String): HopuVisitFlowDTO =
        cancelVisitFlowPost(mapOf("reason" to reason), this, "/api/v1/clinic/visit-flows/${encode(id)}/cancel", "POST")

    /**
     * Posts no payload to the restart route.
     */
    suspend fun restartVisitFlow(id: String): HopuVisitFlowDTO =
        restartVisitFlowPost(null, "/api/v1/clinic/visit-flows/${encode(id)}/restart", "POST")

    /**
     * The response body is discarded.
     */
    suspend fun deleteVisitFlow(id: String) { delete("/api/v1/clinic/visit-flows/${encode(id)}") }

    // Staff for the consultant and owner pickers, a page at a time; scope "default" is the clinic's 咨询 staff, a role
    // name that role's.
    suspend fun visitFlowStaffOptions(offset: Int, limit: Int, keyword: String?, scope: String): HopuStaffPageDTO =
        get(
            "/api/v1/clinic/visit-flows/staff-options?offset=$offset&limit=$limit&scope=${encode(scope)}" +
                (keyword?.takeIf { it.isNotBlank() }?.let { "&keyword=${encode(it)}" } ?: ""),
            forceRefresh = true,
        )

    // Panoramic X-ray of a flow: the picked candidate is synced (refusing is refuseVisitFlowFullMouth).
    suspend fun syncVisitFlowFullMouth(
        flowId: String,
        candidate: HopuPanoramicCandidateDTO,
        targetDate: String,
    ): HopuPanoramicSyncJobDTO =
        syncVisitFlowFullMouthPost(
            HopuPanoramicSyncRequest(candidate.candidateId, candidate.candidateToken, targetDate),
            "/api/v1/clinic/visit-flows/${encode(flowId)}/full-mouth/sync",
            "POST",
        )

    // Appointments of the external system for a day: a preview to choose from, then the import of the chosen rows.
    internal suspend fun previewVisitFlowExternalSync(appointmentDate: String): HopuExternalSyncPreviewTaskDTO =
        previewVisitFlowExternalSyncRequest(
            HopuExternalSyncRunRequest(appointmentDate, mode = "preview"),
            "/api/v1/clinic/visit-flows/external-sync/preview",
            "POST",
        )

    /**
     * Reads an earlier preview by its sync id, so the preview can be polled.
     */
    internal suspend fun visitFlowExternalSyncPreview(syncId: String): HopuExternalSyncPreviewTaskDTO =
        previewVisitFlowExternalSyncGet(
            "/api/v1/clinic/visit-flows/external-sync/preview/${encode(syncId)}",
            forceRefresh = true,
        )

    /**
     * Sends the caller's request as given.
     */
    suspend fun runVisitFlowExternalSync(request: HopuExternalSyncRunRequest): HopuExternalSyncJobDTO =
        runVisitFlowExternalSyncPost(request, "/api/v1/clinic/visit-flows/external-sync/run", "POST")

    // The checkout step's WeCom QR of a visit (a visit task's 企微二维码): prepared once, then polled until the patient adds
    // it.
    suspend fun prepareVisitFlowWecomQr(flowId: String): HopuCheckoutWecomQrDTO =
        prepareVisitFlowWecomQrRequest(null, "/api/v1/clinic/visit-flows/${encode(flowId)}/wecom-qr", "POST")

    /**
     * A GET on the route that prepareVisitFlowWecomQr posts to.
     */
    suspend fun visitFlowWecomQrStatus(flowId: String): HopuCheckoutWecomQrStatusDTO =
        get("/api/v1/clinic/visit-flows/${encode(flowId)}/wecom-qr", forceRefresh = true)

    // Recordings (ui/RecordingScreen, RecordingDetailDialog): overview, pages by state/range/patient, transcript pages,
    // impacts, claim.
    suspend fun recordingOverview(range: RecordingRange): HopuRecordingOverviewDTO =
        get("/api/v1/clinic/recordings/overview?range=${range.apiValue}", forceRefresh = true)

    // Blank filters are left out; page counts from 1.
    suspend fun recordingPage(
        state: RecordingState? = null,
        page: Int = 1,
        pageSize: Int = 10,
        range: RecordingRange? = null,
        patientId: String? = null,
        patientName: String? = null,
    ): HopuRecordingPageDTO {
        // state and patient filters are encoded, while range goes in as its apiValue unencoded;
        // blank patient filters are dropped; page and page_size are always sent. Example: state
        // null, page 2, range null gives "page=2&page_size=10".
        val query = listOfNotNull(
            state?.let { "state=${encode(it.apiValue)}" },
            "page=$page",
            "page_size=$pageSize",
            range?.let { "range=${it.apiValue}" },
            patientId?.takeIf { it.isNotBlank() }?.let { "patient_id=${encode(it)}" },
            patientName?.takeIf { it.isNotBlank() }?.let { "patient_name=${encode(it)}" },
        )
        // Never ends in a bare "?" because page is always present.
        return get("/api/v1/clinic/recordings?" + query.joinToString("&"), forceRefresh = true)
    }

    /**
     * Transcript pages by offset, 20 segments by default.
     */
    suspend fun recordingTranscript(recordingId: String, offset: Int, limit: Int = 20): HopuRecordingTranscriptPageDTO =
        get(
            "/api/v1/clinic/recordings/${encode(recordingId)}/transcript?offset=$offset&limit=$limit",
            forceRefresh = true,
        )

    // The page of segments around a second of the audio.
    suspend fun recordingTranscriptAround(recordingId: String, aroundSeconds: Int): HopuRecordingTranscriptPageDTO =
        get(
            "/api/v1/clinic/recordings/${encode(recordingId)}/transcript?around_seconds=$aroundSeconds&limit=20",
            forceRefresh = true,
        )

    /**
     * Only the first 200 segments are returned; later ones are never fetched.
     */
    suspend fun recordingTranscriptSegments(recordingId: String): List<HopuTranscriptSegmentDTO> =
        recordingTranscript(recordingId, 0, 200).items

    /**
     * The body is built as text; speakerCount is an Int, so the JSON stays valid. Only the page's
     * items are returned.
     */
    suspend fun retranscribeRecording(recordingId: String, speakerCount: Int): List<HopuTranscriptSegmentDTO> =
        await(
            okHttp.newCall(
                requestBuilder("/api/v1/clinic/recordings/${encode(recordingId)}/retranscribe")
                    .post("{\"speaker_count\":$speakerCount}".toRequestBody(JSON))
                    .build(),
            ),
        )
            .use { json.decodeFromString(HopuRecordingTranscriptPageDTO.serializer(), validate(it)).items }

    /**
     * Pending profile changes of one recording.
     */
    suspend fun recordingProfileImpacts(recordingId: String): HopuRecordingProfileImpactsDTO =
        get("/api/v1/clinic/recordings/${encode(recordingId)}/profile-impacts", forceRefresh = true)

    /**
     * Posts an empty JSON object and returns the impacts after applying.
     */
    suspend fun applyRecordingProfileImpacts(recordingId: String): HopuRecordingProfileImpactsDTO =
        await(
            okHttp.newCall(
                requestBuilder("/api/v1/clinic/recordings/${encode(recordingId)}/profile-impacts/apply")
                    .post("{}".toRequestBody(JSON))
                    .build(),
            ),
        )
            .use { json.decodeFromString(HopuRecordingProfileImpactsDTO.serializer(), validate(it)) }

    // Claims a pending recording for a patient in a scene (given as its API text); rebindRecording takes the
    // RecordingScene.
    suspend fun claimRecording(recordingId: String, patientId: String, scene: String): HopuRecordingDTO =
        rebindRecordingRequest(
            HopuRecordingRebindDTO(patientId, scene),
            "/api/v1/clinic/recordings/${encode(recordingId)}/rebind",
            "POST",
        )

    // Meeting-task recordings (语音开会): the history, one meeting, rematching, distributing its drafts, deleting.
    suspend fun meetingTaskRecordings(limit: Int, offset: Int): HopuMeetingTaskRecordingListResponse =
        get("/api/v1/clinic/meeting-task-recordings?limit=$limit&offset=$offset", forceRefresh = true)

    /**
     * One meeting recording by id.
     */
    suspend fun meetingTaskRecording(id: String): HopuMeetingTaskRecordingDTO =
        get("/api/v1/clinic/meeting-task-recordings/${encode(id)}", forceRefresh = true)

    /**
     * The response body is discarded.
     */
    suspend fun deleteMeetingTaskRecording(id: String) {
        delete("/api/v1/clinic/meeting-task-recordings/${encode(id)}")
    }

    /**
     * Removes one draft of a meeting; the response body is discarded.
     */
    suspend fun deleteMeetingTaskDraft(meetingId: String, draftId: String) {
        delete("/api/v1/clinic/meeting-task-recordings/${encode(meetingId)}/drafts/${encode(draftId)}")
    }

    /**
     * Sends only the appointment date.
     */
    suspend fun rematchMeetingTaskRecording(id: String, appointmentDate: String): HopuMeetingTaskRecordingDTO =
        rematchMeetingTaskRecordingPost(
            HopuMeetingTaskRematchIn(appointmentDate),
            "/api/v1/clinic/meeting-task-recordings/${encode(id)}/rematch",
            "POST",
        )

    /**
     * Sends the drafts wrapped in one distribute payload.
     */
    internal suspend fun distributeMeetingTaskRecording(
        id: String,
        drafts: List<HopuMeetingTaskDraftSubmitDTO>,
    ): HopuMeetingTaskDistributeResultDTO =
        postDistributeMeetingTaskRecording(
            HopuMeetingTaskDistributeIn(drafts),
            "/api/v1/clinic/meeting-task-recordings/${encode(id)}/distribute",
            "POST",
        )

    // A segment's multipart fields; the file goes last.
    private fun segmentFields(segment: PhoneRecordingUploadSegment, checksum: String) = mapOf(
        "segment_id" to segment.id,
        "segment_index" to segment.index.toString(),
        "duration_seconds" to segment.durationSeconds.toString(),
        "checksum_sha256" to checksum,
    )

    // The service records WAV segments (SegmentedRecordingService); other files are sent as MPEG-4 audio.
    private fun segmentContentType(file: File) = if (file.extension == "wav") "audio/wav" else "audio/mp4"

    /**
     * Used for path segments and query values alike. Spaces become %20 and "+" becomes %2B, so "a
     * b+c" gives "a%20b%2Bc".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    companion object {
        // The media type of every JSON body this class sends.
        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
        val RESPONSE_CLEANUP_SCOPE: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // One shared client for every default-built HopuApiClient, its HTTP cache in a fresh temp dir.
        private val defaultOkHttp: OkHttpClient by lazy {
            // Built lazily on first use, so the temp directory is created at most once per
            // process. Its cache is new in each process and holds up to 20 × 1024 × 1024 =
            // 20,971,520 bytes.
            OkHttpClient.Builder()
                .cache(Cache(Files.createTempDirectory("hopu-http-cache").toFile(), 20L * 1024 * 1024))
                .build()
        }
    }
}
