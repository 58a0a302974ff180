// Stand-in for the clinic server's recording uploads: phone-recording sessions (config, create, segments
// sent as multipart or as a direct "OSS" form POST between upload-url and confirm, complete), meeting-task
// recordings and the growth-task recording link. Checksums and segment indexes are checked as the app
// expects; completing a phone session creates its recording (RecordingRoutes.kt).
package standin.backend

import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.api.HopuPhoneRecordingConfigDTO
import com.lorvetec.workbench.android.api.HopuPhoneRecordingDirectUploadIssueDTO
import com.lorvetec.workbench.android.api.HopuPhoneRecordingSegmentDTO
import com.lorvetec.workbench.android.api.HopuPhoneRecordingSessionDTO
import java.security.MessageDigest
import java.time.LocalDateTime
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse

class UploadedSegment(
    val id: String,
    val index: Int,
    val durationSeconds: Int,
    val sha256: String,
    val contentType: String,
    val bytes: ByteArray,
)

/** One upload session: kind "phone" or "meeting"; [status] recording → completed. */
class UploadSession(
    val id: String, val clientId: String, val tenantId: String, val owner: String, val kind: String,
    val patientId: String?,
    val patientName: String,
    val scene: String,
    val startedAt: String,
    val appointmentDate: String = "",
) {
    val segments = sortedMapOf<Int, UploadedSegment>()
    var status = "recording"
    var totalDurationSeconds = 0
    var stoppedAt: String? = null
    var recordingId: String? = null
}

/** A growth task's recording, linked (link_only) or submitted with the task's decision. */
class TaskRecordingLink(
    val taskId: String,
    val recordingId: String,
    val linkOnly: Boolean,
    val decision: String?,
    val result: String?,
    val idempotencyKey: String?,
)

/** ClinicState.uploads. */
class UploadBook {
    val sessions = mutableListOf<UploadSession>()
    /** Issued direct-upload forms: policy → (session id, segment id, index, seconds, declared checksum). */
    val issued = mutableMapOf<String, IssuedForm>()
    /** The "OSS" bucket behind the direct upload: object key → bytes. */
    val objects = mutableMapOf<String, ByteArray>()
    val taskRecordings = mutableMapOf<String, TaskRecordingLink>()
    /** Tests: the next N segment uploads are answered 503, as an overloaded server would. */
    var refuseSegmentUploads = 0
    var nextId = 1
}

class IssuedForm(
    val sessionId: String,
    val segmentId: String,
    val index: Int,
    val durationSeconds: Int,
    val sha256: String,
    val contentType: String,
    val key: String,
)


private fun sha256(bytes: ByteArray) =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

private fun Exchange.uploadSession(kind: String): UploadSession =
    state.uploads.sessions.firstOrNull { it.id == params[0] && it.kind == kind && it.tenantId == me.tenantId }
        ?: throw ApiError(404, if (kind == "phone") "录音会话不存在" else "会议录音不存在", "SESSION_NOT_FOUND")

private fun Exchange.refuseIfAsked() {
    if (state.uploads.refuseSegmentUploads > 0) {
        state.uploads.refuseSegmentUploads--
        throw ApiError(503, "录音服务繁忙，请稍后重试", "SERVICE_UNAVAILABLE")
    }
}

/** The form fields and the file part of a multipart request. */
private fun Exchange.multipart(): Pair<Map<String, String>, Pair<ByteArray, String>?> {
    val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        ?: throw ApiError(400, "请选择要上传的文件", "FILE_REQUIRED")
    val fields = mutableMapOf<String, String>()
    var file: Pair<ByteArray, String>? = null
    MultipartReader(request.body, boundary).use { reader ->
        generateSequence { reader.nextPart() }.forEach { part ->
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
            val bytes = part.body.readByteArray()
            if ("filename=" in disposition) file = bytes to (part.headers["Content-Type"] ?: "application/octet-stream")
                else fields[name] = bytes.decodeToString()
        }
    }
    return fields to file
}

private fun segmentDto(session: UploadSession, s: UploadedSegment) = HopuPhoneRecordingSegmentDTO(
    s.id,
    session.id,
    s.id,
    s.index,
    "recordings/${session.id}/${s.index}",
    null,
    s.sha256,
    s.durationSeconds,
    "uploaded",
)

private fun sessionDto(s: UploadSession) = HopuPhoneRecordingSessionDTO(
    s.id, s.clientId, s.status, s.patientId, s.patientName, s.scene, "android", recordingId = s.recordingId,
)

private fun meetingDto(s: UploadSession) = HopuMeetingTaskRecordingDTO(
    s.id,
    s.appointmentDate,
    status = s.status,
    totalDurationSeconds = s.totalDurationSeconds.takeIf { s.stoppedAt != null },
    startedAt = s.startedAt, stoppedAt = s.stoppedAt, durationSeconds = s.totalDurationSeconds,
)

/** Keeps a segment; the same index again counts only with the same checksum. */
private fun storeSegment(session: UploadSession, segment: UploadedSegment): UploadedSegment {
    if (session.status != "recording") throw ApiError(409, "录音会话已完成，不能再上传分片", "SESSION_COMPLETED")
    if (sha256(segment.bytes) != segment.sha256) throw ApiError(400, "录音分片校验失败，请重新上传", "CHECKSUM_MISMATCH")
    val stored = session.segments[segment.index]
    if (stored != null && stored.sha256 != segment.sha256) {
        throw ApiError(409, "分片编号已存在但校验值不一致", "SEGMENT_CHECKSUM_CONFLICT")
    }
    return stored ?: segment.also { session.segments[it.index] = it }
}

private fun Exchange.multipartSegment(session: UploadSession): UploadedSegment {
    refuseIfAsked()
    val (fields, file) = multipart()
    val (bytes, contentType) = file ?: throw ApiError(400, "请选择要上传的文件", "FILE_REQUIRED")
    val index = fields["segment_index"]?.toIntOrNull() ?: throw ApiError(400, "分片序号缺失", "VALIDATION_ERROR")
    return storeSegment(
        session,
        UploadedSegment(
            fields["segment_id"] ?: "${session.id}-$index",
            index,
            fields["duration_seconds"]?.toIntOrNull() ?: 0,
            fields["checksum_sha256"].orEmpty(),
            contentType,
            bytes,
        ),
    )
}

/** The indexes must run 1..n and their count match what the app reports. */
private fun checkSegments(session: UploadSession, totalSegments: Int) {
    if (totalSegments != session.segments.size
        || session.segments.keys.toList() != (1..session.segments.size).toList()
    ) {
        throw ApiError(
            409,
            "录音分片数量异常：已收到 ${session.segments.size} 个，上报 $totalSegments 个",
            "SEGMENT_INDEX_IMPLAUSIBLE",
        )
    }
}

/** An OSS-style XML error. */
private fun ossError(status: Int, code: String) = MockResponse().setResponseCode(status)
    .setHeader("Content-Type", "application/xml").setBody("<?xml version=\"1.0\"?><Error><Code>$code</Code></Error>")

internal val uploadRoutes = listOf(
    Route("GET", "/api/v1/media/phone-recordings/config") {
        ok(HopuPhoneRecordingConfigDTO(90, 180, 120, null, true, directUploadEnabled = true))
    },
    // Creating again with the same client session id answers the session already open.
    Route("POST", "/api/v1/media/phone-recordings") {
        val clientId = required("session_id", "录音会话标识缺失")
        val patientId = text("patient_id")?.takeIf { it.isNotBlank() }
        if (patientId != null && state.patients.none { it.id == patientId && it.tenantId == me.tenantId }) {
            throw ApiError(404, "患者不存在", "PATIENT_NOT_FOUND")
        }
        val session = state.uploads.sessions.firstOrNull {
            it.clientId == clientId && it.kind == "phone" && it.tenantId == me.tenantId
        }
            ?: UploadSession(
                "pr-${state.uploads.nextId++}",
                clientId,
                me.tenantId,
                me.name,
                "phone",
                patientId,
                text("patient_name").orEmpty(),
                text("scene") ?: "P2 咨询面谈", text("started_at") ?: clinicNow().toString(),
            ).also { state.uploads.sessions += it }
        ok(sessionDto(session))
    },
    Route("POST", "/api/v1/media/phone-recordings/{id}/segments/upload-url") {
        refuseIfAsked()
        val session = uploadSession("phone")
        val index = text("segment_index")?.toIntOrNull() ?: throw ApiError(400, "分片序号缺失", "VALIDATION_ERROR")
        val sha = required("declared_sha256", "分片校验值缺失")
        session.segments[index]?.let { stored ->
            if (stored.sha256 != sha) throw ApiError(409, "分片编号已存在但校验值不一致", "SEGMENT_CHECKSUM_CONFLICT")
            return@Route ok(HopuPhoneRecordingDirectUploadIssueDTO("uploaded", segment = segmentDto(session, stored)))
        }
        val segmentId = required("segment_id", "分片标识缺失")
        val contentType = text("content_type") ?: "audio/mp4"
        val form = IssuedForm(
            session.id,
            segmentId,
            index,
            text("duration_seconds")?.toIntOrNull() ?: 0,
            sha,
            contentType,
            "recordings/${session.id}/$segmentId",
        )
        val policy = UUID.randomUUID().toString().also { state.uploads.issued[it] = form }
        ok(
            HopuPhoneRecordingDirectUploadIssueDTO(
                "direct", "${backend.baseUrl}/oss/recordings", clinicNow().plusMinutes(15).toString(),
                linkedMapOf(
                    "key" to form.key,
                    "policy" to policy,
                    "x-oss-content-sha256" to sha,
                    "Content-Type" to contentType,
                ),
            ),
        )
    },
    // The bucket: takes a form issued by upload-url whose file matches its checksum.
    Route("POST", "/oss/recordings", open = true) {
        val (fields, file) = multipart()
        // The policy field is only looked up among the values upload-url put in issued, with a
        // matching key, and no signature, access key or expiry is checked. Real OSS PostObject, by
        // contrast, verifies a signed policy, including its expiration, and answers 403 when that
        // fails.
        val form = state.uploads.issued[fields["policy"]]?.takeIf {
            it.key == fields["key"]
        } ?: return@Route ossError(403, "AccessDenied")
        val bytes = file?.first ?: return@Route ossError(400, "InvalidArgument")
        if (sha256(bytes) != form.sha256) return@Route ossError(400, "InvalidDigest")
        state.uploads.objects[form.key] = bytes
        MockResponse().setResponseCode(204)
    },
    Route("POST", "/api/v1/media/phone-recordings/{id}/segments/confirm") {
        val session = uploadSession("phone")
        val segmentId = required("segment_id", "分片标识缺失")
        val (policy, form) = state.uploads.issued.entries.firstOrNull {
            it.value.sessionId == session.id && it.value.segmentId == segmentId
        }?.toPair()
            ?: throw ApiError(404, "分片上传凭证不存在", "UPLOAD_NOT_ISSUED")
        val bytes = state.uploads.objects[form.key] ?: throw ApiError(409, "分片尚未上传到存储", "OBJECT_NOT_FOUND")
        val stored = storeSegment(
            session,
            UploadedSegment(segmentId, form.index, form.durationSeconds, form.sha256, form.contentType, bytes),
        )
        state.uploads.issued.remove(policy)
        ok(segmentDto(session, stored))
    },
    Route("POST", "/api/v1/media/phone-recordings/{id}/segments") {
        val session = uploadSession("phone")
        ok(segmentDto(session, multipartSegment(session)))
    },
    // The recording: bound to the session's patient and analysed, or waiting to be claimed.
    Route("POST", "/api/v1/media/phone-recordings/{id}/complete") {
        val session = uploadSession("phone")
        if (session.status == "recording") {
            checkSegments(session, text("total_segments")?.toIntOrNull() ?: 0)
            session.status = "completed"
            session.totalDurationSeconds = text("total_duration_seconds")?.toIntOrNull()
                ?: session.segments.values.sumOf { it.durationSeconds }
            session.stoppedAt = text("stopped_at")
            val record = RecordingRecord(
                id = "rec-${state.recordings.nextId++}",
                tenantId = session.tenantId,
                state = if (session.patientId != null) "分析中" else "待认领",
                recordedAt = clinicNow().minusSeconds(session.totalDurationSeconds.toLong()),
                durationSeconds = session.totalDurationSeconds,
                source = "手机录音", owner = session.owner, scene = session.scene,
                boundPatientId = session.patientId, boundPatientName = session.patientId?.let { session.patientName },
                analyzedUntil = if (session.patientId != null) System.currentTimeMillis() + ANALYSIS_MILLIS else 0,
            )
            state.recordings.items.add(0, record)
            state.recordingsChanged()
            session.recordingId = record.id
        }
        ok(sessionDto(session))
    },
    Route("POST", "/api/v1/clinic/meeting-task-recordings/session") {
        val clientId = required("session_id", "录音会话标识缺失")
        val session = state.uploads.sessions.firstOrNull {
            it.clientId == clientId && it.kind == "meeting" && it.tenantId == me.tenantId
        }
            ?: UploadSession(
                "mt-${state.uploads.nextId++}", clientId, me.tenantId, me.name, "meeting", null, "", "会议",
                text("started_at") ?: clinicNow().toString(), required("appointment_date", "请选择会议日期"),
            ).also { state.uploads.sessions += it }
        ok(meetingDto(session))
    },
    Route("POST", "/api/v1/clinic/meeting-task-recordings/{id}/segments") {
        val session = uploadSession("meeting")
        ok(segmentDto(session, multipartSegment(session)))
    },
    Route("POST", "/api/v1/clinic/meeting-task-recordings/{id}/complete") {
        val session = uploadSession("meeting")
        if (session.status == "recording") {
            checkSegments(session, text("total_segments")?.toIntOrNull() ?: 0)
            session.status = "transcribing"
            session.totalDurationSeconds = text("total_duration_seconds")?.toIntOrNull() ?: 0
            session.stoppedAt = text("stopped_at")
        }
        ok(meetingDto(session))
    },
    // An Idempotency-Key repeated with another recording or decision is a conflict.
    Route("POST", "/api/v1/clinic/growth-tasks/{id}/recording") {
        val key = request.getHeader("Idempotency-Key")
        val link = TaskRecordingLink(
            params[0],
            text("recording_id").orEmpty(),
            text("link_only") == "true",
            text("next_node_decision"),
            text("consultation_completion_result"),
            key,
        )
        val earlier = state.uploads.taskRecordings.values.firstOrNull { key != null && it.idempotencyKey == key }
        if (earlier != null
            && (earlier.taskId != link.taskId || earlier.recordingId != link.recordingId
                || earlier.linkOnly != link.linkOnly)
        ) {
            throw ApiError(409, "幂等键已用于另一次提交", "IDEMPOTENCY_CONFLICT")
        }
        if (link.recordingId.isNotBlank()
            && state.recordings.items.none { it.id == link.recordingId && it.tenantId == me.tenantId }
        ) {
            throw ApiError(404, "录音不存在", "RECORDING_NOT_FOUND")
        }
        state.uploads.taskRecordings[link.taskId] = earlier ?: link
        // A submit (not a link) completes the task with its decision, as a parallel consultation's recording does.
        if (!link.linkOnly) state.tasks.firstOrNull {
            it.id == link.taskId && it.tenantId == me.tenantId && it.open
        }?.run {
            decision = link.decision
            finish("done")
        }
        ok(
            mapOf(
                "task_id" to link.taskId,
                "recording_id" to link.recordingId,
                "status" to if (link.linkOnly) "linked" else "submitted",
            ),
        )
    },
)
