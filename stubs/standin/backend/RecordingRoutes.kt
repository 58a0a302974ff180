// Stand-in for the clinic server's recordings (录音管理): states, ranges, pages, the audio, transcripts, profile impacts,
// claim/rebind and the SSE change stream.
package standin.backend

import com.lorvetec.workbench.android.api.HopuProfileAuditItemDTO
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.HopuRecordingOverviewDTO
import com.lorvetec.workbench.android.api.HopuRecordingPageDTO
import com.lorvetec.workbench.android.api.HopuRecordingProfileImpactsDTO
import com.lorvetec.workbench.android.api.HopuRecordingTranscriptPageDTO
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/**
 * One recording of one clinic. [state] is a RecordingState apiValue (转写中, 待认领, 分析中, 无文字, 已归档, …);
 * a claimed or rebound recording is analysed for [ANALYSIS_MILLIS] and then archived. [owner] is the
 * staff name that recorded it; [matchedPatientId] is the patient the keywords matched, if any.
 */
class RecordingRecord(
    val id: String,
    val tenantId: String,
    var state: String,
    val recordedAt: LocalDateTime,
    val durationSeconds: Int,
    val source: String,
    val owner: String,
    var scene: String?,
    var boundPatientId: String? = null,
    var boundPatientName: String? = null,
    val matchedPatientId: String? = null,
    val matchedPatientName: String? = null,
    var summary: String? = null,
    var speakerCount: Int = 2,
    var impactsApplied: Boolean = false,
    var analyzedUntil: Long = 0,
    var stateTime: LocalDateTime = recordedAt.plusSeconds(durationSeconds.toLong()),
    /**
     * The visit flow it was recorded in and as which of its recordings ("doctor" or "consultation"), for the task
     * board.
     */
    val visitFlowId: String? = null,
    val visitRole: String? = null,
)

/** ClinicState.recordings: the list, a revision bumped on every change, and what each token's event stream has seen. */
class RecordingBook {
    val items = mutableListOf<RecordingRecord>()
    var revision = 0L
    val seenRevision = mutableMapOf<String, Long>()
    var nextId = 1
}

const val ANALYSIS_MILLIS = 3_000L
private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * Marks a change: the event streams waiting on the state wake and send `recordings_changed`. Call under the state's
 * lock.
 */
fun ClinicState.recordingsChanged() {
    recordings.revision++
    if (Thread.holdsLock(this)) (this as Object).notifyAll()
}

/**
 * Adds a recording of clinic t-1 (as the device upload would), for the stand-in's own use and tests; one made in a
 * [visit] flow (as its [visitRole] recording) belongs to the flow's clinic and is bound to its patient. Call under the
 * state's lock.
 */
fun ClinicState.addRecording(
    state: String,
    owner: String,
    minutesAgo: Long,
    durationSeconds: Int,
    scene: String? = null,
    matchedPatient: String? = null,
    source: String = "录音设备",
    visit: VisitFlowRecord? = null, visitRole: String? = null,
): RecordingRecord {
    val matched = matchedPatient?.let { name -> patients.first { it.name == name && it.tenantId == "t-1" } }
    val record = RecordingRecord(
        "rec-${recordings.nextId++}",
        visit?.tenantId ?: "t-1",
        state,
        clinicNow().minusMinutes(minutesAgo),
        durationSeconds,
        source,
        owner,
        scene,
        matchedPatientId = matched?.id,
        matchedPatientName = matched?.name,
        speakerCount = 2,
        visitFlowId = visit?.id,
        visitRole = visitRole,
    )
    if (state == "已归档" || state == "分析中") {
        record.boundPatientId = matched?.id
        record.boundPatientName = matched?.name
    }
    if (visit != null) { record.boundPatientId = visit.patientId; record.boundPatientName = visit.patientName }
    if (state == "已归档") record.summary = summaryOf(record)
    recordings.items.add(0, record)
    recordingsChanged()
    return record
}

/**
 * t-1: three recordings waiting to be claimed today (two matched by keywords), one being transcribed,
 * one without speech, and 25 archived over the past weeks (more than one page of the archive).
 */
internal fun ClinicState.seedRecordings() {
    val archivedPatients = listOf("李明", "王芳", "刘洋", "陈静", "赵磊")
    val scenes = listOf("P2 咨询面谈", "P3 未成交回访", "P5 治疗沟通", "P6 术后回访", "P1 语音沟通")
    val owners = listOf("赵咨询", "陈医生", "孙销售", "赵咨询", "李前台")
    for (i in 24 downTo 0) {
        addRecording(
            "已归档",
            owners[i % 5],
            minutesAgo = 60L * 24 * (i + 1) + 30,
            durationSeconds = 300 + 37 * i,
            scene = scenes[i % 5],
            matchedPatient = archivedPatients[i % 5],
        )
    }
    // Today's five stay within today, also in its first hours.
    val sinceMidnight = java.time.Duration.between(clinicToday().atStartOfDay(), clinicNow()).toMinutes()
    fun today(minutesAgo: Long) = if (sinceMidnight >= 300) minutesAgo else minutesAgo * sinceMidnight / 300
    addRecording("无文字", "赵咨询", minutesAgo = today(300), durationSeconds = 12)
    addRecording("待认领", "赵咨询", minutesAgo = today(150), durationSeconds = 640, matchedPatient = "张晓雨")
        .apply { summary = "患者询问种植牙价格和分期" }
    addRecording("待认领", "陈医生", minutesAgo = today(90), durationSeconds = 420)
    addRecording("待认领", "王院长", minutesAgo = today(60), durationSeconds = 365, matchedPatient = "李明")
        .apply { summary = "复查后讨论正畸方案" }
    addRecording("转写中", "赵咨询", minutesAgo = today(5), durationSeconds = 180, source = "手机录音")
    recordings.revision = 0
}

private fun summaryOf(r: RecordingRecord) =
    "${r.boundPatientName ?: "患者"}在${r.scene ?: "沟通"}中提到的需求与顾虑已整理，建议${if (r.durationSeconds > 400) "三天内" else "一周内"}跟进。"

// Analysed recordings become archived once their analysis time has passed (the task board reads them too).
internal fun ClinicState.advanceRecordings() {
    val now = System.currentTimeMillis()
    recordings.items.filter { (it.state == "分析中" || it.state == "重绑中") && it.analyzedUntil in 1..now }.forEach {
        it.state = "已归档"; it.summary = summaryOf(it); it.stateTime = clinicNow(); it.analyzedUntil = 0
        recordingsChanged()
    }
}

private fun Exchange.visibleRecordings(): List<RecordingRecord> {
    state.advanceRecordings()
    return state.recordings.items.filter { it.tenantId == me.tenantId && (me.role == "管理员" || it.owner == me.name) }
}

private fun Exchange.recordingOf(id: String): RecordingRecord =
    visibleRecordings().firstOrNull { it.id == id } ?: throw ApiError(404, "录音不存在或无权查看", "NOT_FOUND")

private fun inRange(r: RecordingRecord, range: String?): Boolean {
    val today = clinicToday()
    val day = r.recordedAt.toLocalDate()
    return when (range) {
        "today" -> day == today
        "week" -> !day.isBefore(today.minusDays((today.dayOfWeek.value - 1).toLong()))
        "month" -> day.year == today.year && day.month == today.month
        else -> true
    }
}

// Alternating lines of staff and patient, six seconds each; the speaker labels follow the transcription's speaker
// count.
private fun transcriptOf(r: RecordingRecord): List<HopuTranscriptSegmentDTO> {
    if (r.state == "无文字" || r.state == "转写中") return emptyList()
    val name = r.boundPatientName ?: r.matchedPatientName ?: "患者"
    val lines = listOf(
        "您好，我是${r.owner}，今天主要想了解一下您的情况。", "最近右下后牙咬东西有点疼。", "疼了多久了？有没有肿？",
        "大概两周了，没有肿。", "我们先拍个片子看看牙根的情况。", "好的，拍片要多少钱？", "拍片八十元，医生看完会跟您讲方案。",
        "如果要种牙大概多少钱？", "种植根据品牌不同在八千到一万五之间。", "有点贵，我要和家里人商量一下。",
        "可以的，我们也有分期的方式。", "分期需要什么条件？", "带身份证办理就可以，免息六期。", "那我下周六带我爱人一起来。",
    )
    val count = (r.durationSeconds / 12).coerceIn(4, 30)
    return (0 until count).map { i ->
        val staff = i % 2 == 0
        val speaker = if (r.speakerCount <= 1) "说话人1" else "说话人${i % r.speakerCount + 1}"
        HopuTranscriptSegmentDTO(
            id = "${r.id}-seg-${i + 1}",
            role = if (staff) "staff" else "patient",
            speaker = if (staff) r.owner else name,
            speakerLabel = speaker, speakerConfidence = 90, text = "${i + 1}. " + lines[i % lines.size],
            startSeconds = i * 6, endSeconds = i * 6 + 6,
        )
    }
}

/**
 * The transcript segment [share] of the way through [r]'s talk (0 the first, 1 the last); null without a transcript.
 */
internal fun transcriptSegmentAt(r: RecordingRecord, share: Double): HopuTranscriptSegmentDTO? =
    transcriptOf(r).let { all -> all.getOrNull(((all.size - 1) * share.coerceIn(0.0, 1.0)).toInt()) }

private fun Exchange.recordingDto(r: RecordingRecord, withTranscript: Boolean = false): HopuRecordingDTO {
    val transcript = transcriptOf(r)
    return HopuRecordingDTO(
        id = r.id,
        dbId = r.id,
        state = r.state,
        stateTime = r.stateTime.format(timeFormat),
        recordedAt = r.recordedAt.format(timeFormat),
        archivedAt = if (r.state == "已归档") r.stateTime.format(timeFormat) else null,
        durationSeconds = r.durationSeconds,
        source = r.source,
        owner = r.owner,
        matchedPatientName = r.matchedPatientName,
        matchedKeywords = r.matchedPatientName?.let { listOf(it) },
        matchConfidence = r.matchedPatientName?.let { "高" },
        suggestedScene = if (r.state == "待认领") r.scene ?: "P2 咨询面谈" else null,
        boundPatientId = r.boundPatientId ?: r.matchedPatientId.takeIf { r.state == "待认领" },
        boundPatientName = r.boundPatientName,
        scene = r.scene, summaryPreview = r.summary?.take(20), summary = r.summary,
        audioUrl = if (r.state == "转写中") null else "${backend.baseUrl}/api/v1/clinic/recordings/${r.id}/audio",
        transcript = if (withTranscript) transcript.take(TRANSCRIPT_FIRST_PAGE) else null,
        transcriptTotalCount = transcript.size,
        transcriptHasMore = withTranscript && transcript.size > TRANSCRIPT_FIRST_PAGE,
        title = "${r.scene ?: "录音"} · ${r.owner}",
        createdAt = r.recordedAt.format(timeFormat), errorMessage = null,
    )
}

private const val TRANSCRIPT_FIRST_PAGE = 20

private fun impactsOf(r: RecordingRecord): HopuRecordingProfileImpactsDTO {
    val action = if (r.impactsApplied) "已写入" else "待确认"
    val items = if (r.boundPatientId == null || r.state != "已归档") emptyList() else listOf(
        Triple("project_intent", "意向项目", "种植牙"), Triple("budget", "预算/价格敏感度", "八千到一万五，关注分期"),
        Triple("next_action", "下一步动作", "下周六与家属一同到院"),
    ).mapIndexed { i, (key, label, value) ->
        HopuProfileAuditItemDTO(
            id = "${r.id}-impact-${i + 1}", fieldKey = key, fieldLabel = label, newValue = value, mergeAction = action,
            reason = "录音中患者提及",
            confidence = 85,
            evidenceText = "第${i * 4 + 8}句",
            sourceType = "recording",
            recordingId = r.id,
            recordingScene = r.scene,
        )
    }
    return HopuRecordingProfileImpactsDTO(r.id, r.boundPatientId, r.boundPatientName, r.scene, items)
}

// A silent 8 kHz 8-bit mono WAV as long as the recording.
private fun silentWav(seconds: Int): ByteArray {
    val rate = 8000
    val data = rate * seconds.coerceIn(1, 3600)
    val out = ByteArrayOutputStream()
    fun int(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
    fun short(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
    out.write("RIFF".toByteArray()); int(36 + data); out.write("WAVEfmt ".toByteArray()); int(16); short(1); short(1)
    int(rate); int(rate); short(1); short(8)
    out.write("data".toByteArray()); int(data); out.write(ByteArray(data) { 0x80.toByte() })
    return out.toByteArray()
}

internal val recordingRoutes = listOf(
    Route("GET", "/api/v1/clinic/recordings/overview") {
        val range = query("range") ?: "today"
        val rows = visibleRecordings().filter { inRange(it, range) && it.state != "已作废" }
        val total = rows.sumOf { it.durationSeconds }
        val admin = me.role == "管理员"
        ok(HopuRecordingOverviewDTO(
            scope = if (admin) "clinic" else "mine", scopeLabel = if (admin) "全院" else "我的", range = range,
            endTime = clinicNow().format(timeFormat), count = rows.size, totalDurationSeconds = total,
            averageDurationSeconds = if (rows.isEmpty()) 0 else total / rows.size,
        ))
    },
    // The change stream: answers `recordings_changed` as soon as the revision passes what this token has seen,
    // waiting up to four seconds for one (the watcher reconnects when the answer ends).
    Route("GET", "/api/v1/clinic/recordings/events") {
        val token = request.getHeader("Authorization").orEmpty()
        val book = state.recordings
        val seen = book.seenRevision.getOrPut(token) { book.revision }
        val deadline = System.currentTimeMillis() + 4_000
        while (book.revision <= seen && System.currentTimeMillis() < deadline) (state as Object).wait(500)
        val changed = book.revision > seen
        book.seenRevision[token] = book.revision
        MockResponse()
            .setHeader("Content-Type", "text/event-stream")
            .setBody(
                if (changed) "event: recordings_changed\ndata: {\"revision\":${book.revision}}\n\n"
                    else ": keep-alive\n\n",
            )
    },
    Route("GET", "/api/v1/clinic/recordings") {
        val stateFilter = query("state")?.takeIf { it.isNotBlank() }
        val page = query("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = query("page_size")?.toIntOrNull()?.coerceIn(1, 100) ?: 10
        val patientId = query("patient_id")?.takeIf { it.isNotBlank() }
        val inScope = visibleRecordings()
            .filter { inRange(it, query("range")) && (patientId == null || it.boundPatientId == patientId) }
        val rows = inScope.filter { stateFilter == null || it.state == stateFilter }
            .sortedByDescending { it.recordedAt }
        ok(HopuRecordingPageDTO(
            rows.drop((page - 1) * size).take(size).map { recordingDto(it) }, rows.size, page, size,
            inScope.groupingBy { it.state }.eachCount(),
        ))
    },
    Route("GET", "/api/v1/clinic/recordings/{id}") {
        ok(recordingDto(recordingOf(params[0]), withTranscript = true))
    },
    Route("GET", "/api/v1/clinic/recordings/{id}/audio", open = true) {
        val r = state.recordings.items.firstOrNull { it.id == params[0] } ?: throw ApiError(404, "录音不存在", "NOT_FOUND")
        MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(silentWav(r.durationSeconds)))
    },
    // By offset, or the page that holds around_seconds.
    Route("GET", "/api/v1/clinic/recordings/{id}/transcript") {
        val r = recordingOf(params[0])
        val all = transcriptOf(r)
        val limit = query("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 20
        val around = query("around_seconds")?.toIntOrNull()
        val offset = around?.let { s ->
            (all.indexOfFirst { (it.endSeconds ?: 0) > s }.takeIf { it >= 0 } ?: all.size) - 2
        }?.coerceAtLeast(0)
            ?: query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val items = all.drop(offset).take(limit)
        ok(HopuRecordingTranscriptPageDTO(r.id, r.id, offset, limit, all.size, offset + items.size < all.size, items))
    },
    Route("POST", "/api/v1/clinic/recordings/{id}/retranscribe") {
        val r = recordingOf(params[0])
        val speakers = text("speaker_count")?.toIntOrNull() ?: throw ApiError(400, "请选择说话人数", "VALIDATION_ERROR")
        if (speakers !in 1..6) throw ApiError(400, "说话人数需在 1 到 6 之间", "VALIDATION_ERROR")
        if (transcriptOf(r).isEmpty()) throw ApiError(409, "该录音没有可转写的文字", "NO_TEXT")
        r.speakerCount = speakers
        state.recordingsChanged()
        val all = transcriptOf(r)
        ok(HopuRecordingTranscriptPageDTO(r.id, r.id, 0, all.size, all.size, false, all))
    },
    Route("GET", "/api/v1/clinic/recordings/{id}/profile-impacts") { ok(impactsOf(recordingOf(params[0]))) },
    Route("POST", "/api/v1/clinic/recordings/{id}/profile-impacts/apply") {
        val r = recordingOf(params[0])
        if (impactsOf(r).items.isEmpty()) throw ApiError(409, "该录音还没有可写入的画像更新", "NO_IMPACTS")
        r.impactsApplied = true
        state.recordingsChanged()
        ok(impactsOf(r))
    },
    // Claims a pending recording, or moves an archived one to another patient; either is analysed again.
    Route("POST", "/api/v1/clinic/recordings/{id}/rebind") {
        val r = recordingOf(params[0])
        val patientId = required("patient_id", "请选择要绑定的患者")
        val scene = required("scene", "请选择录音场景")
        val patient = state.patients.firstOrNull { it.id == patientId && it.tenantId == me.tenantId }
            ?: throw ApiError(404, "患者不存在", "NOT_FOUND")
        if (r.state !in setOf("待认领", "已归档", "重绑失败", "无文字")) throw ApiError(409, "录音处理中，暂不能绑定", "RECORDING_BUSY")
        r.state = if (r.state == "待认领" || r.state == "无文字") "分析中" else "重绑中"
        r.boundPatientId = patient.id; r.boundPatientName = patient.name; r.scene = scene; r.impactsApplied = false
        r.stateTime = clinicNow(); r.analyzedUntil = System.currentTimeMillis() + ANALYSIS_MILLIS
        state.recordingsChanged()
        ok(recordingDto(r))
    },
)
