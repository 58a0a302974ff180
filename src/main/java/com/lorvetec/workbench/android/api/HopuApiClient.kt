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

internal fun assistantOperationRetryDelaySeconds(statusCode: Int, retryAfterHeader: String?, attempt: Int): Long? {
    if (statusCode != 409 || attempt >= 7) return null
    // Missing or non-numeric Retry-After yields null (no retry); 120 becomes 60.
    return retryAfterHeader?.toLongOrNull()?.coerceIn(0, 60)
}

internal fun followupKeywordQuery(raw: String): String? {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return null
    // URLEncoder turns spaces into '+', so they are rewritten as %20.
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
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
        encodeDefaults = true
    }

    @Volatile private var token: String? = null
    @Volatile private var authenticationExpiredHandler: (() -> Unit)? = null
    val accessToken: String? get() = token

    fun setAccessToken(value: String) { token = value }

    fun clearAccessToken() { token = null }

    fun setAuthenticationExpiredHandler(handler: () -> Unit) { authenticationExpiredHandler = handler }

    fun reportAuthenticationExpired() { authenticationExpiredHandler?.invoke() }

    fun requestBuilder(path: String): Request.Builder = authorized(baseUrl.trimEnd('/') + path)

    private fun authorized(url: String): Request.Builder =
        Request.Builder().url(url).apply { token?.let { header("Authorization", "Bearer $it") } }

    /**
     * Returns the body text of a 2xx response. Otherwise throws [HopuApiException] with the error
     * body's `message` and `code` (also read from a `detail` object or string); a 401 first
     * reports the expired sign-in.
     */
    fun validate(response: Response): String {
        val text = response.body?.string().orEmpty()
        if (response.isSuccessful) return text
        if (response.code == 401) reportAuthenticationExpired()
        val body = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        val detail = body?.get("detail") as? JsonObject ?: body
        fun field(name: String) = (detail?.get(name) as? JsonPrimitive)?.contentOrNull
        val message = field("message") ?: (body?.get("detail") as? JsonPrimitive)?.contentOrNull
        throw HopuApiException(response.code, message ?: "请求失败（${response.code}）", field("code"))
    }

    // The extension forms clash with validate(response)/await(call) on the JVM, hence the names.
    @JvmName("validateResponse")
    fun Response.validate(): String = validate(this)

    suspend fun await(call: Call): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation(AwaitCancel(call))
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
        await(okHttp.newCall(requestBuilder(path).header("Idempotency-Key", idempotencyKey).post(bodyText.toRequestBody(JSON)).build()))
            .use { it.validate() }

    private suspend fun delete(path: String): String =
        okHttp.newCall(requestBuilder(path).delete().build()).await().use { it.validate() }

    fun recordingEventsUrl(): String = baseUrl.trimEnd('/') + "/api/v1/clinic/recordings/events"

    fun assistantWebSocket(listener: WebSocketListener): WebSocket =
        okHttp.newWebSocket(authorized(secondUrl.trimEnd('/') + "/api/v1/assistant/ws").build(), listener)

    // Sign-in and tenant.
    suspend fun passwordLogin(phone: String, password: String): HopuLoginResponse =
        PasswordLoginPost(mapOf("phone" to phone, "password" to password), this, "/api/v1/auth/clinic/password-login", "POST")()

    // password and passwordConfirm are sent only for a first sign-in that sets the password.
    suspend fun codeLogin(phone: String, code: String, password: String? = null, passwordConfirm: String? = null): HopuLoginResponse =
        codeLoginInlinedPost1(
            buildMap {
                put("phone", phone)
                put("code", code)
                password?.let { put("password", it) }
                passwordConfirm?.let { put("password_confirm", it) }
            },
            "/api/v1/auth/clinic/code-login",
            "POST",
        )

    suspend fun requestLoginCode(phone: String): HopuCodeRequestResponse =
        requestLoginCodePost(mapOf("phone" to phone), "/api/v1/auth/clinic/code/request", "POST")

    suspend fun selectTenant(ticket: String, tenantId: String): HopuLoginResponse =
        selectTenantRequest(this, mapOf("selection_ticket" to ticket, "tenant_id" to tenantId), "/api/v1/auth/clinic/select-tenant", "POST")

    suspend fun switchTenant(tenantId: String): HopuLoginResponse =
        switchTenantPost(mapOf("tenant_id" to tenantId), "/api/v1/auth/clinic/switch-tenant", "POST")

    suspend fun changePassword(oldPassword: String, newPassword: String, confirm: String): Map<String, Boolean> =
        changePasswordPost(
            mapOf("old_password" to oldPassword, "new_password" to newPassword, "password_confirm" to confirm),
            this,
            "/api/v1/auth/clinic/change-password",
            "POST",
        )

    suspend fun resetPassword(phone: String, code: String, newPassword: String, confirm: String): Map<String, Boolean> =
        resetPasswordPost(
            mapOf("phone" to phone, "code" to code, "new_password" to newPassword, "password_confirm" to confirm),
            "/api/v1/auth/clinic/reset-password",
            "POST",
        )

    suspend fun currentTenant(): HopuCurrentTenantDTO = get("/api/v1/clinic/tenants/current", forceRefresh = true)

    suspend fun rolePermissions(): List<HopuRolePermissionDTO> = get("/api/v1/clinic/permissions", forceRefresh = true)

    // Avatar: a preset key, or the object key and URL of an image sent through uploadMedia.
    suspend fun updateCurrentStaffAvatar(avatarKey: String, avatarUrl: String? = null): HopuStaffDTO =
        updateCurrentStaffAvatar(HopuStaffAvatarUpdateDTO(avatarKey, avatarUrl), "/api/v1/clinic/staff/me/avatar", "PATCH")

    suspend fun uploadMedia(file: File, assetType: String = "avatars", contentType: String = "image/jpeg"): HopuMediaAssetDTO =
        uploadMedia("/api/v1/media/upload?asset_type=$assetType", emptyMap(), file, "file", contentType)

    // Push devices.
    suspend fun registerPushDevice(payload: HopuPushDevicePayload): HopuPushDeviceDTO =
        registerPushDevicePost(payload, "/api/v1/clinic/push-devices", "POST")

    suspend fun deactivatePushDevice(deviceId: String) {
        delete("/api/v1/clinic/push-devices/${encode(deviceId)}")
    }

    // Panoramic (full-mouth) sync state that AppSession polls.
    suspend fun activeVisitFlowFullMouthSyncJobs(): List<HopuPanoramicSyncJobDTO> =
        get("/api/v1/clinic/visit-flows/full-mouth/sync-jobs/active", forceRefresh = true)

    internal suspend fun visitFlowFullMouthSyncJobStatuses(jobIds: List<String>): HopuPanoramicSyncJobStatusesDTO =
        get("/api/v1/clinic/visit-flows/full-mouth/sync-jobs/statuses?job_ids=${jobIds.joinToString(",") { encode(it) }}", forceRefresh = true)

    suspend fun startVisitFlowFullMouthCandidates(flowId: String, beforeDate: String? = null): HopuPanoramicCandidateTaskDTO =
        startVisitFlowFullMouthCandidatesPost(
            HopuPanoramicSyncInitiateRequest(beforeDate = beforeDate),
            "/api/v1/clinic/visit-flows/${encode(flowId)}/full-mouth/candidates",
            "POST",
        )

    // A job that is still refreshing its images throws PanoramicCandidatesRefreshingException.
    suspend fun visitFlowFullMouthCandidatesJob(flowId: String, jobId: String): HopuPanoramicCandidatePreviewDTO {
        val job: HopuPanoramicCandidateTaskDTO =
            get("/api/v1/clinic/visit-flows/${encode(flowId)}/full-mouth/candidates/${encode(jobId)}", forceRefresh = true)
        return job.preview ?: throw if (job.status == "refreshing") PanoramicCandidatesRefreshingException()
        else IllegalStateException(job.errorMessage ?: "全景片候选尚未就绪，请稍后重试")
    }

    suspend fun visitFlowFullMouthTrack(flowId: String): HopuPanoramicTrackDTO =
        get("/api/v1/clinic/visit-flows/${encode(flowId)}/full-mouth/track", forceRefresh = true)

    suspend fun visitFlowFullMouthTracks(flowIds: List<String>): HopuPanoramicTrackBatchResponseDTO =
        get("/api/v1/clinic/visit-flows/full-mouth/tracks?flow_ids=${flowIds.joinToString(",") { encode(it) }}", forceRefresh = true)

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
    suspend fun assistantTimeline(beforeCursor: String? = null, afterCursor: String? = null, limit: Int): HopuAssistantTimelinePageDTO {
        val query = listOfNotNull(beforeCursor?.let { "before=${encode(it)}" }, afterCursor?.let { "after=${encode(it)}" }, "limit=$limit")
        return get("/api/v1/assistant/timeline?" + query.joinToString("&"), forceRefresh = true)
    }

    suspend fun assistantTimelineSummary(): HopuAssistantTimelineSummaryDTO = get("/api/v1/assistant/timeline/summary", forceRefresh = true)

    suspend fun markAssistantTimelineRead(cursor: String?, ids: List<String>): HopuAssistantTimelineReadDTO =
        markAssistantTimelineReadPost(HopuAssistantTimelineReadIn(cursor, ids), "/api/v1/assistant/timeline/read", "POST")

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
        HopuPhoneRecordingSessionIn(localSessionId, patientId.ifBlank { null }, patientName, scene.apiValue, "android", startedAt, visitTaskId),
        "/api/v1/media/phone-recordings",
        "POST",
    )

    // With direct upload enabled: upload-url, then mode "direct" posts the issued form to OSS and
    // confirms, and mode "uploaded" means the server already holds the segment. Any other mode, or an
    // OSS POST that fails, sends the segment as multipart to the server instead.
    suspend fun uploadPhoneRecordingSegment(segment: PhoneRecordingUploadSegment): HopuPhoneRecordingSegmentDTO {
        val file = File(segment.filePath)
        val checksum = segment.checksumSHA256
            ?: MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("", transform = HopuApiClientSha256Hex2)
        val path = "/api/v1/media/phone-recordings/${encode(segment.sessionId)}/segments"
        if (phoneRecordingConfig().directUploadEnabled) {
            val issue = issuePhoneRecordingSegmentUploadPost(
                HopuPhoneRecordingDirectUploadIn(segment.id, segment.index, segment.durationSeconds, 0, checksum, file.length(), file.name, "audio/mp4"),
                "$path/upload-url",
                "POST",
            )
            issue.segment?.takeIf { issue.mode == "uploaded" }?.let { return it }
            val sent = issue.mode == "direct" && try {
                postPhoneRecordingSegmentToOSS(issue, file)
                true
            } catch (_: IOException) {
                false
            }
            if (sent) return confirmPhoneRecordingSegmentUploadPost(HopuPhoneRecordingDirectConfirmIn(segment.id), "$path/confirm", "POST")
        }
        return postMultipart(
            segmentFields(segment, checksum),
            file,
            "file",
            "audio/mp4",
            path,
        )
    }

    suspend fun completePhoneRecordingSession(
        sessionId: String,
        totalDurationSeconds: Int,
        totalSegments: Int,
        endedAt: String,
    ): HopuPhoneRecordingSessionDTO {
        val body = json.encodeToString(HopuPhoneRecordingCompleteIn.serializer(), HopuPhoneRecordingCompleteIn(totalDurationSeconds, totalSegments, endedAt))
        return okHttp.newCall(requestBuilder("/api/v1/media/phone-recordings/${encode(sessionId)}/complete").post(body.toRequestBody(JSON)).build())
            .await().use { json.decodeFromString(HopuPhoneRecordingSessionDTO.serializer(), it.validate()) }
    }

    suspend fun createMeetingTaskRecordingSession(localMeetingId: String, appointmentDate: String, startedAt: String): HopuMeetingTaskRecordingDTO =
        postMeetingTaskRecordingSession(
            HopuMeetingTaskRecordingSessionIn(localMeetingId, appointmentDate, startedAt),
            "/api/v1/clinic/meeting-task-recordings/session",
            "POST",
        )

    suspend fun uploadMeetingTaskRecordingSegment(
        meetingId: String,
        segment: PhoneRecordingUploadSegment,
        appointmentDate: String,
        startedAt: String,
    ): HopuPhoneRecordingSegmentDTO {
        val file = File(segment.filePath)
        val checksum = segment.checksumSHA256
            ?: MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("", transform = HopuApiClientSha256Hex3)
        return postMultipart(
            segmentFields(segment, checksum) + mapOf("appointment_date" to appointmentDate, "started_at" to startedAt),
            file,
            "file",
            "audio/mp4",
            "/api/v1/clinic/meeting-task-recordings/${encode(meetingId)}/segments",
        )
    }

    suspend fun completeMeetingTaskRecording(
        meetingId: String,
        totalDurationSeconds: Int,
        totalSegments: Int,
        endedAt: String,
    ): HopuMeetingTaskRecordingDTO = completeMeetingTaskRecordingInlinedPost1(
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
        val body = json.encodeToString(
            HopuVisitFlowRecordingPayload.serializer(),
            visitFlowTaskRecordingPayload(transcriptText, durationSeconds, recordedAt, decision, result, recordingId, linkOnly),
        )
        val path = "/api/v1/clinic/growth-tasks/${encode(taskId)}/recording"
        if (idempotencyKey != null) {
            executeProtectedPost(path, body, idempotencyKey)
        } else {
            okHttp.newCall(requestBuilder(path).post(body.toRequestBody(JSON)).build()).await().use { it.validate() }
        }
    }

    // Conversion dashboard (ui/DashboardScreen): figures, funnel and sources; stage dwell; site assessments.
    suspend fun conversionDashboard(): HopuConversionDashboardDTO = get("/api/v1/clinic/dashboard/conversion", forceRefresh = true)

    suspend fun dashboardStageDwell(): List<HopuStageDwellDTO> = get("/api/v1/clinic/dashboard/stage-dwell", forceRefresh = true)

    suspend fun siteAssessmentMetrics(): HopuSiteAssessmentMetricsDTO = get("/api/v1/clinic/dashboard/site-assessments", forceRefresh = true)

    // Sites (点位管理) and oral assessments (评估报告).
    suspend fun clinicSites(): List<HopuClinicSiteDTO> = get("/api/v1/clinic/sites", forceRefresh = true)
    suspend fun createClinicSite(payload: HopuClinicSiteWriteDTO): HopuClinicSiteDTO = createClinicSitePost(payload, "/api/v1/clinic/sites", "POST")
    suspend fun updateClinicSite(id: String, payload: HopuClinicSiteWriteDTO): HopuClinicSiteDTO =
        updateClinicSite(payload, "/api/v1/clinic/sites/${encode(id)}", "PATCH")
    suspend fun deleteClinicSite(id: String) { delete("/api/v1/clinic/sites/${encode(id)}") }
    suspend fun oralAssessments(
        keyword: String = "", siteId: String = "", gender: String = "", progress: String = "", dentitionStage: String = "",
        dateFrom: String = "", dateTo: String = "", limit: Int = 10, offset: Int = 0,
    ): HopuOralAssessmentPageDTO {
        val query = listOf("keyword" to keyword.trim(), "site_id" to siteId, "gender" to gender, "progress" to progress,
            "dentition_stage" to dentitionStage, "date_from" to dateFrom, "date_to" to dateTo)
            .filter { it.second.isNotBlank() }.joinToString("") { "&${it.first}=${encode(it.second)}" }
        return get("/api/v1/clinic/oral-assessments?page=true&limit=$limit&offset=$offset$query", forceRefresh = true)
    }
    suspend fun oralAssessment(id: String): HopuOralAssessmentDTO = get("/api/v1/clinic/oral-assessments/${encode(id)}", forceRefresh = true)
    suspend fun assessmentDetail(id: String): HopuOralAssessmentDTO = oralAssessment(id)
    suspend fun assessmentCaptureOptions(): HopuAssessmentCaptureOptionsDTO = get("/api/v1/clinic/oral-assessments/capture-options")
    suspend fun createOralAssessment(payload: HopuOralAssessmentWriteDTO): HopuOralAssessmentDTO =
        postOralAssessment(payload, "/api/v1/clinic/oral-assessments", "POST")
    suspend fun updateOralAssessment(id: String, payload: HopuOralAssessmentWriteDTO): HopuOralAssessmentDTO =
        patchOralAssessment(payload, "/api/v1/clinic/oral-assessments/${encode(id)}", "PATCH")
    suspend fun deleteOralAssessment(id: String) { delete("/api/v1/clinic/oral-assessments/${encode(id)}") }
    suspend fun generateOralAssessment(id: String): HopuOralAssessmentDTO =
        postOralAssessment(null, "/api/v1/clinic/oral-assessments/${encode(id)}/generate", "POST")
    // wechat: the patient was also added on WeCom at the desk, marked after the authorisation.
    suspend fun authorizeOralAssessment(id: String, phone: String, wechat: Boolean = false): HopuOralAssessmentDTO {
        val authorized = AuthorizeOralAssessmentPost(HopuOralAssessmentAuthorizeDTO(phone), this, "/api/v1/clinic/oral-assessments/${encode(id)}/authorize", "POST")()
        return if (wechat) markOralAssessmentWechat(id, true) else authorized
    }
    suspend fun markOralAssessmentWechat(id: String, added: Boolean): HopuOralAssessmentDTO =
        MarkOralAssessmentWechatPost(HopuOralAssessmentWechatDTO(added), this, "/api/v1/clinic/oral-assessments/${encode(id)}/wechat", "POST")()
    suspend fun precheckAssessmentPhone(id: String, phone: String): HopuAssessmentPhonePrecheckDTO =
        precheckAssessmentPhoneRequest(mapOf("phone" to phone), "/api/v1/clinic/oral-assessments/${encode(id)}/authorize/precheck", "POST")
    suspend fun assessmentDelivery(id: String): HopuAssessmentDeliveryDTO = get("/api/v1/clinic/oral-assessments/${encode(id)}/delivery", forceRefresh = true)
    suspend fun refreshAssessmentQr(id: String): HopuAssessmentDeliveryDTO =
        refreshAssessmentQrRequest(null, "/api/v1/clinic/oral-assessments/${encode(id)}/wecom-qr/refresh", "POST")
    suspend fun retryAssessmentAdvisorQr(id: String): HopuAssessmentDeliveryDTO = refreshAssessmentQr(id)
    suspend fun sendAssessmentReport(id: String): HopuAssessmentSendResultDTO =
        sendAssessmentReportRequest(this, null, "/api/v1/clinic/oral-assessments/${encode(id)}/wecom-send", "POST")
    suspend fun sendAssessmentDelivery(id: String): HopuAssessmentSendResultDTO = sendAssessmentReport(id)
    // The report as PDF: an oral assessment's (assessment = true) or a chairside record's.
    suspend fun chairsideReportPreviewPdf(recordId: String, assessment: Boolean): ByteArray = kotlinx.coroutines.withContext(Dispatchers.IO) {
        val path = if (assessment) "/api/v1/clinic/oral-assessments/${encode(recordId)}/report.pdf" else "/api/v1/clinic/chairside/${encode(recordId)}/report.pdf"
        okHttp.newCall(requestBuilder(path).get().build()).await().use { response ->
            if (!response.isSuccessful) validate(response)
            response.body?.bytes() ?: ByteArray(0)
        }
    }

    // Follow-ups (客户跟进): board, item, send, contacts, records, visit analysis, feedback, reject, reopen, echo, batch send.
    suspend fun followupBoard(date: String, channel: String = "all", status: String = "all", type: String = "all", keyword: String = ""): HopuFollowupBoardDTO =
        get("/api/v1/clinic/followups/board?date=$date&channel=$channel&status=$status&type=$type" + (followupKeywordQuery(keyword)?.let { "&$it" } ?: ""), forceRefresh = true)

    suspend fun followupItem(itemId: String): HopuFollowupItemDetailDTO = get("/api/v1/clinic/followups/items/$itemId", forceRefresh = true)

    suspend fun sendFollowupItem(itemId: String, message: String): Map<String, String> =
        sendFollowupItemRequest(this, mapOf("message" to message), "/api/v1/clinic/followups/items/$itemId/send", "POST")

    suspend fun followupRecentContacts(itemId: String, offset: Int, limit: Int): HopuFollowupRecentContactPageDTO =
        get("/api/v1/clinic/followups/items/$itemId/recent-contacts?offset=$offset&limit=$limit", forceRefresh = true)

    suspend fun followupPatientRecords(patientId: String): HopuFollowupPatientRecordsDTO =
        get("/api/v1/clinic/followups/patients/$patientId/records", forceRefresh = true)

    suspend fun followupVisitAnalysis(itemId: String): HopuFollowupVisitAnalysisDTO =
        get("/api/v1/clinic/followups/items/$itemId/visit-analysis", forceRefresh = true)

    suspend fun submitFollowupFeedback(itemId: String, channel: String, code: String, note: String): HopuFollowupFeedbackResultDTO =
        submitFollowupFeedbackPost<HopuFollowupFeedbackBodyDTO, HopuFollowupFeedbackResultDTO>(HopuFollowupFeedbackBodyDTO(channel, code, note), "/api/v1/clinic/followups/items/$itemId/feedback", "POST")

    suspend fun rejectFollowupItem(itemId: String, code: String, note: String): HopuFollowupRejectResultDTO =
        rejectFollowupItemPost(HopuFollowupRejectBodyDTO(code, note), "/api/v1/clinic/followups/items/$itemId/reject", "POST")

    suspend fun reopenFollowupItem(itemId: String): HopuFollowupReopenResultDTO =
        reopenFollowupItemPost(null, "/api/v1/clinic/followups/items/$itemId/reopen", "POST")

    suspend fun answerFollowupEcho(itemId: String, answer: String): HopuFollowupEchoResultDTO =
        AnswerFollowupEchoPost(linkedMapOf("answer" to answer), this, "/api/v1/clinic/followups/items/$itemId/echo", "POST")()

    suspend fun followupBatchCandidates(date: String, type: String): HopuFollowupBatchCandidatesDTO =
        get("/api/v1/clinic/followups/batch-candidates?date=$date&type=$type", forceRefresh = true)

    suspend fun followupBatchSend(body: HopuFollowupBatchSendBodyDTO): HopuFollowupSendResultDTO =
        sendFollowupBatchRequest(this, body, "/api/v1/clinic/followups/batch-send", "POST")

    // Doctor-nurse pairings and temporary nurse substitutions (ui/DoctorNursePairingScreen); blank filters are left out.
    private fun pairingQuery(vararg params: Pair<String, Any?>): String =
        params.filter { it.second?.toString()?.isNotBlank() == true }.joinToString("&") { "${it.first}=${encode(it.second.toString())}" }

    suspend fun doctorNursePairings(doctorUserId: String?, nurseUserId: String?, status: String?, limit: Int, offset: Int): HopuDoctorNursePairingPageDTO =
        get("/api/v1/clinic/doctor-nurse-pairings?" + pairingQuery("doctor_user_id" to doctorUserId, "nurse_user_id" to nurseUserId, "status" to status, "limit" to limit, "offset" to offset), forceRefresh = true)

    suspend fun createDoctorNursePairing(payload: HopuDoctorNursePairingWriteDTO): HopuDoctorNursePairingDTO =
        createDoctorNursePairingPost(payload, "/api/v1/clinic/doctor-nurse-pairings", "POST")

    suspend fun updateDoctorNursePairing(id: String, payload: HopuDoctorNursePairingWriteDTO): HopuDoctorNursePairingDTO =
        updateDoctorNursePairing(payload, "/api/v1/clinic/doctor-nurse-pairings/${encode(id)}", "PATCH")

    suspend fun deleteDoctorNursePairing(id: String): HopuDoctorNursePairingDeleteDTO =
        json.decodeFromString(HopuDoctorNursePairingDeleteDTO.serializer(), delete("/api/v1/clinic/doctor-nurse-pairings/${encode(id)}"))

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

    suspend fun createNurseTemporarySubstitution(payload: HopuNurseTemporarySubstitutionWriteDTO): HopuNurseTemporarySubstitutionMutationDTO =
        postNurseTemporarySubstitution(payload, "/api/v1/clinic/nurse-temporary-substitutions", "POST")

    suspend fun updateNurseTemporarySubstitution(id: String, payload: HopuNurseTemporarySubstitutionWriteDTO): HopuNurseTemporarySubstitutionMutationDTO =
        patchNurseTemporarySubstitution(payload, "/api/v1/clinic/nurse-temporary-substitutions/${encode(id)}", "PATCH")

    suspend fun deleteNurseTemporarySubstitution(id: String): HopuNurseTemporarySubstitutionDeleteDTO =
        json.decodeFromString(HopuNurseTemporarySubstitutionDeleteDTO.serializer(), delete("/api/v1/clinic/nurse-temporary-substitutions/${encode(id)}"))

    // role: "doctor" or "nurse".
    suspend fun pairingStaffOptions(role: String, limit: Int = 100, offset: Int = 0): HopuPairingStaffOptionPageDTO =
        get("/api/v1/clinic/doctor-nurse-pairings/staff-options?" + pairingQuery("role" to role, "limit" to limit, "offset" to offset), forceRefresh = true)

    // The assistant chat (ui/ChatScreen): messages, proposed actions, hold-to-talk voice streams, a patient opened from a card.
    suspend fun assistantMessage(conversationId: String?, text: String, operationId: String): HopuAssistantMessageDTO =
        assistantPost("/api/v1/assistant/messages", json.encodeToString(HopuAssistantMessageIn.serializer(), HopuAssistantMessageIn(conversationId, text, operationId)))

    suspend fun confirmAssistantAction(actionId: String, conversationId: String?, operationId: String): HopuAssistantMessageDTO =
        assistantPost("/api/v1/assistant/actions/${encode(actionId)}/confirm", json.encodeToString(HopuAssistantActionIn.serializer(), HopuAssistantActionIn(conversationId, operationId)))

    suspend fun cancelAssistantAction(actionId: String, conversationId: String?, operationId: String): HopuAssistantMessageDTO =
        assistantPost("/api/v1/assistant/actions/${encode(actionId)}/cancel", json.encodeToString(HopuAssistantActionIn.serializer(), HopuAssistantActionIn(conversationId, operationId)))

    suspend fun startAssistantVoiceStream(): HopuAssistantVoiceRecognitionDTO =
        startAssistantVoiceStreamPost(null, this, "/api/v1/assistant/voice-recognitions/streams", "POST")

    // One chunk of 16 kHz mono PCM, in order from index 0.
    suspend fun appendAssistantVoiceStreamChunk(streamId: String, index: Int, chunk: ByteArray): HopuAssistantVoiceRecognitionDTO =
        await(okHttp.newCall(requestBuilder("/api/v1/assistant/voice-recognitions/streams/${encode(streamId)}/chunks?index=$index").post(chunk.toRequestBody("application/octet-stream".toMediaType())).build()))
            .use { json.decodeFromString(HopuAssistantVoiceRecognitionDTO.serializer(), validate(it)) }

    suspend fun cancelAssistantVoiceStream(streamId: String) {
        delete("/api/v1/assistant/voice-recognitions/streams/${encode(streamId)}")
    }

    suspend fun assistantVoiceStreamResult(streamId: String): HopuAssistantVoiceRecognitionDTO =
        get("/api/v1/assistant/voice-recognitions/${encode(streamId)}", forceRefresh = true)

    suspend fun patient(id: String): HopuPatientDTO = get("/api/v1/clinic/patients/${encode(id)}", forceRefresh = true)

    private suspend fun assistantPost(path: String, body: String): HopuAssistantMessageDTO =
        await(okHttp.newCall(requestBuilder(path).post(body.toRequestBody(JSON)).build())).use { json.decodeFromString(HopuAssistantMessageDTO.serializer(), validate(it)) }

    // Staff and role permissions (ui/SystemScreen): the clinic's staff list, create, edit, delete; saving the matrix.
    suspend fun staff(): List<HopuStaffDTO> = get("/api/v1/clinic/staff", forceRefresh = true)

    suspend fun createStaff(payload: HopuStaffWriteDTO): HopuStaffDTO = postStaff(payload, "/api/v1/clinic/staff", "POST")

    suspend fun updateStaff(id: String, payload: HopuStaffWriteDTO): HopuStaffDTO = updateStaff("/api/v1/clinic/staff/${encode(id)}", payload, "PUT")

    suspend fun deleteStaff(id: String) {
        delete("/api/v1/clinic/staff/${encode(id)}")
    }

    suspend fun saveRolePermissions(rows: List<HopuRolePermissionDTO>): List<HopuRolePermissionDTO> =
        saveRolePermissionsRequest(this, HopuRolePermissionSaveDTO(rows), "/api/v1/clinic/permissions", "PUT")

    // A segment's multipart fields; the file goes last.
    private fun segmentFields(segment: PhoneRecordingUploadSegment, checksum: String) = mapOf(
        "segment_id" to segment.id,
        "segment_index" to segment.index.toString(),
        "duration_seconds" to segment.durationSeconds.toString(),
        "checksum_sha256" to checksum,
    )

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    companion object {
        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
        val RESPONSE_CLEANUP_SCOPE: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // One shared client for every default-built HopuApiClient, its HTTP cache in a fresh temp dir.
        private val defaultOkHttp: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .cache(Cache(Files.createTempDirectory("hopu-http-cache").toFile(), 20L * 1024 * 1024))
                .build()
        }
    }
}
