// Stand-in for the clinic server's tasks (待办任务): the list with its filters, counts and paging, and the task actions.
package standin.backend

import com.lorvetec.workbench.android.api.HopuChairsideStateDTO
import com.lorvetec.workbench.android.api.HopuCheckoutWecomPatientDTO
import com.lorvetec.workbench.android.api.HopuCheckoutWecomQrDTO
import com.lorvetec.workbench.android.api.HopuCheckoutWecomQrStatusDTO
import com.lorvetec.workbench.android.api.HopuNextVisitFeedbackDTO
import com.lorvetec.workbench.android.api.HopuNextVisitGuideDTO
import com.lorvetec.workbench.android.api.HopuSpotCheckDTO
import com.lorvetec.workbench.android.api.HopuSpotCheckResultDTO
import com.lorvetec.workbench.android.api.HopuTaskCompletionDetailDTO
import com.lorvetec.workbench.android.api.HopuTaskCompletionEvaluationDTO
import com.lorvetec.workbench.android.api.HopuTaskCompletionPointDTO
import com.lorvetec.workbench.android.api.HopuTaskCompletionSummaryDTO
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.api.HopuTaskListCounts
import com.lorvetec.workbench.android.api.HopuTaskListResponse
import com.lorvetec.workbench.android.api.HopuTaskStatusCountsDTO
import com.lorvetec.workbench.android.api.LorveTecTaskEvidenceDTO
import java.time.Instant
import java.time.LocalDate
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.ZoneId
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * One task of a clinic. kind says what it is (frontdesk_checkin, consultation, checkout_departure,
 * parallel_consultation, spot_check, follow_up, doctor_exam_treatment); status is pending, in_progress,
 * waiting, awaiting_consultation_decision while open and done, skipped or ignored once finished.
 */
class TaskRecord(
    val id: String,
    val tenantId: String,
    var title: String,
    val kind: String,
    val category: String,
    var status: String,
    var ownerId: String?,
    val patientName: String?,
    val medicalRecordNo: String?,
    val visitFlowId: String? = null,
    val due: LocalDate? = null,
    val actions: List<String> = emptyList(),
    val createdSource: String? = null,
    val reason: String? = null,
    val evidence: String? = null,
    val channelSuggestion: String? = null,
    val talkPoints: List<String> = emptyList(),
    val parallelConsultationId: String? = null,
    val consultantSelectionRequired: Boolean = false,
    var spotCheck: HopuSpotCheckDTO? = null,
    val nextVisitGuide: HopuNextVisitGuideDTO? = null,
) {
    /** A doctor step whose visit still waits for the consultation decision (enter or skip). */
    var pendingConsultationTaskId: String? = null
    /** A recording claim task's recording. */
    var recordingId: String? = null
    var rowVersion = 1
    var result: String? = null
    var channel: String? = null
    var completedAt: String? = null
    var score: Double? = null
    var decision: String? = null
    var consultantId: String? = null
    var ignoreReason: String? = null
    var deferUntil: String? = null
    var closeReason: String? = null
    var nextVisitFeedback: HopuNextVisitFeedbackDTO? = null
    /** Whether the patient has added the clinic's WeCom from this checkout's QR. */
    var wecomBound = false
    val open: Boolean get() = status in openStatuses
}

private val openStatuses = setOf("pending", "in_progress", "waiting", "awaiting_consultation_decision")
private val categoryTexts = mapOf(
    "visit_task" to "就诊任务",
    "follow_up" to "客户跟进",
    "full_mouth" to "全口",
    "recording_bind" to "录音绑定",
    "system_config" to "系统配置",
)
private fun today(): LocalDate = LocalDate.now(ZoneId.of("Asia/Shanghai"))

/**
 * The tasks of clinic t-1 (and one of t-2): a check-in, a consultation decision that needs a
 * consultant, a checkout with next-visit booking, follow-ups (one AI-dispatched, one done with its
 * completion score, one spot check), a parallel consultation, a waiting doctor step, a task due
 * next week, and routine follow-ups enough for a second page.
 */
internal fun ClinicState.seedTasks() {
    fun staffId(name: String, tenantId: String = "t-1") = staff.first { it.name == name && it.tenantId == tenantId }.id
    fun add(task: TaskRecord) { tasks += task }
    add(TaskRecord(
        "task-1",
        "t-1",
        "患者到诊签到",
        "frontdesk_checkin",
        "visit_task",
        "in_progress",
        staffId("李前台"),
        "李明",
        "MR-1002",
        visitFlowId = "vf-1", due = today()))
    add(TaskRecord(
        "task-2",
        "t-1",
        "咨询分诊",
        "consultation",
        "visit_task",
        "awaiting_consultation_decision",
        staffId("赵咨询"),
        "王芳",
        "MR-1003",
        visitFlowId = "vf-2", due = today(), consultantSelectionRequired = true))
    add(TaskRecord(
        "task-3",
        "t-1",
        "离店预约沟通",
        "checkout_departure",
        "visit_task",
        "in_progress",
        staffId("李前台"),
        "刘洋",
        "MR-1004",
        visitFlowId = "vf-3", due = today(),
        nextVisitGuide = HopuNextVisitGuideDTO(
            appointmentProject = "种植二期",
            suggestion = "三个月后复查种植体",
            category = "review",
            categoryLabel = "复查",
            canEdit = true,
        )))
    add(TaskRecord("task-4", "t-1", "术后三天回访", "follow_up", "follow_up", "pending", staffId("赵咨询"), "陈静", "MR-1005",
        due = today(), actions = listOf("ignore", "transfer"), reason = "拔牙术后第三天，确认恢复情况"))
    add(TaskRecord(
        "task-5",
        "t-1",
        "AI 建议：邀约洁牙复查",
        "follow_up",
        "follow_up",
        "pending",
        staffId("王院长"),
        "赵磊",
        "MR-1006",
        due = today(), actions = listOf("ignore"), createdSource = "ai_recommend", reason = "上次洁牙已过 6 个月",
        evidence = "距上次洁牙 190 天，患者曾表示愿意定期复查",
        channelSuggestion = "phone",
        talkPoints = listOf("问候近况", "提醒洁牙周期", "约定复查时间")))
    add(TaskRecord("task-6", "t-1", "治疗后回访", "follow_up", "follow_up", "done", staffId("王院长"), "孙丽", "MR-1007",
        due = today().minusDays(1), talkPoints = listOf("询问是否疼痛", "提醒复诊")).apply {
        result = "患者无疼痛，已提醒下周复诊"; channel = "phone"; completedAt = Instant.now().toString(); score = 86.0
    })
    add(TaskRecord(
        "task-7",
        "t-1",
        "质控抽检：电话核实回访",
        "spot_check",
        "follow_up",
        "pending",
        staffId("王院长"),
        "周强",
        "MR-1008",
        due = today(),
        spotCheck = HopuSpotCheckDTO(
            itemId = "f-1",
            phoneTail = "0008",
            cardLabel = "沉睡唤醒",
            channelLabel = "电话",
            frontdeskFeedback = "已电话联系，患者下周来院", ownerName = "李前台")))
    add(TaskRecord(
        "task-8",
        "t-1",
        "并行咨询",
        "parallel_consultation",
        "visit_task",
        "in_progress",
        staffId("赵咨询"),
        "刘洋",
        "MR-1004",
        visitFlowId = "vf-3",
        due = today(),
        actions = listOf("abandon", "transfer", "record"),
        parallelConsultationId = "pc-1"))
    add(TaskRecord(
        "task-9",
        "t-1",
        "医生检查",
        "doctor_exam_treatment",
        "visit_task",
        "waiting",
        staffId("陈医生"),
        "李明",
        "MR-1002",
        visitFlowId = "vf-1", due = today(), actions = listOf("record")))
    add(TaskRecord(
        "task-27",
        "t-1",
        "拍摄口内照",
        "intraoral_capture",
        "visit_task",
        "in_progress",
        staffId("陈医生"),
        "李明",
        "MR-1002",
        visitFlowId = "vf-1", due = today(), actions = listOf("skip_intraoral")))
    add(TaskRecord("task-10", "t-1", "种植复诊提醒", "follow_up", "follow_up", "pending", staffId("陈医生"), "刘洋", "MR-1004",
        due = today().plusDays(3), actions = listOf("ignore")))
    listOf("张晓雨", "李明", "王芳", "刘洋", "陈静", "赵磊", "孙丽", "周强").forEachIndexed { i, name ->
        listOf("例行回访", "满意度回访").forEachIndexed { j, title ->
            add(TaskRecord(
                "task-${11 + i * 2 + j}",
                "t-1",
                "$title · $name",
                "follow_up",
                "follow_up",
                "pending",
                staffId("孙销售"),
                name,
                patients.firstOrNull { it.name == name }?.medicalRecordNo, due = today(), actions = listOf("ignore")))
        }
    }
    add(TaskRecord(
        "task-east-1",
        "t-2",
        "患者到诊签到",
        "frontdesk_checkin",
        "visit_task",
        "in_progress",
        staffId("郑医生", "t-2"),
        "郑浩",
        "MR-2001",
        visitFlowId = visits.flows.last { it.tenantId == "t-2" }.id, due = today())) // 郑浩's visit today (seedVisits)
}

private fun ClinicState.taskDto(t: TaskRecord): HopuTaskDTO = HopuTaskDTO(
    id = t.id, title = t.title, kind = t.kind, category = t.category, status = t.status,
    owner = staff.firstOrNull { it.id == t.ownerId }?.name, ownerUserId = t.ownerId,
    patientName = t.patientName,
    medicalRecordNo = t.medicalRecordNo,
    dueAt = t.due?.toString(),
    completedAt = t.completedAt,
    result = t.result, visitFlowId = t.visitFlowId, parallelConsultationId = t.parallelConsultationId,
    recordingId = t.recordingId,
    pendingConsultantUserId = t.consultantId,
    pendingConsultationTaskId = t.pendingConsultationTaskId?.takeIf { t.open },
    consultantSelectionRequired = t.consultantSelectionRequired && t.open,
    rowVersion = t.rowVersion, actions = if (t.open) t.actions else emptyList(), createdSource = t.createdSource,
    originGroup = if (t.createdSource == "ai_recommend") "ai" else null, reason = t.reason,
    aiEvidence = t.evidence?.let { LorveTecTaskEvidenceDTO(summary = it) },
    channelSuggestion = t.channelSuggestion,
    talkPoints = t.talkPoints,
    completion = t.score?.let {
        HopuTaskCompletionSummaryDTO(score = it, status = "scored", evaluationId = "ev-${t.id}")
    },
    nextVisitGuide = t.nextVisitGuide, nextVisitFeedback = t.nextVisitFeedback, spotCheck = t.spotCheck,
    fullMouthIntraoralUploadAvailable = t.kind == "intraoral_capture" && t.open,
    panoramicTrackStage = visits.flows.firstOrNull {
        it.id == t.visitFlowId && it.tenantId == t.tenantId
    }?.panoramic?.takeIf { t.kind == "panoramic_capture" },
    patientId = patients.firstOrNull { it.tenantId == t.tenantId && it.name == t.patientName }?.id,
)

private fun Exchange.task(id: String): TaskRecord =
    state.tasks.firstOrNull { it.id == id && it.tenantId == me.tenantId }
        ?: throw ApiError(404, "任务不存在或已被删除", "TASK_NOT_FOUND")

private fun Exchange.openTask(id: String): TaskRecord =
    task(id).also { if (!it.open) throw ApiError(409, "该任务已处理") }

private fun Exchange.checkoutTask(flowId: String): TaskRecord =
    state.tasks.firstOrNull {
        it.tenantId == me.tenantId && it.visitFlowId == flowId && it.kind == "checkout_departure"
    }
        ?: throw ApiError(404, "未找到该就诊的离店任务", "NOT_FOUND")

private fun Exchange.checkRowVersion(t: TaskRecord) {
    val sent = (body["row_version"] as? JsonPrimitive)?.intOrNull ?: return
    if (sent != t.rowVersion) throw ApiError(409, "任务已被他人更新")
}

internal fun TaskRecord.finish(newStatus: String) {
    status = newStatus
    completedAt = Instant.now().toString()
    rowVersion += 1
}

private fun Exchange.taskOk(t: TaskRecord) = ok(state.taskDto(t))

// The completion score a checker would give: the share of talk points the result mentions.
private fun TaskRecord.scoreResult() {
    val text = result.orEmpty()
    score = if (talkPoints.isEmpty()) (if (text.length >= 4) 80.0 else 40.0)
    else 100.0 * talkPoints.count { point -> point.take(2) in text } / talkPoints.size
}

internal val taskRoutes = listOf(
    // view: today (open, due by today), journey (open, due in [due_from, due_to)), completed (finished).
    Route("GET", "/api/v1/clinic/tasks") {
        val owner = query("owner")?.takeIf { it.isNotBlank() }
        val keyword = query("keyword")?.trim()?.takeIf { it.isNotEmpty() }
        val zone = ZoneId.of("Asia/Shanghai")
        val dueFrom = query("due_from")?.let { Instant.parse(it).atZone(zone).toLocalDate() }
        val dueTo = query("due_to")?.let { Instant.parse(it).atZone(zone).toLocalDate() }
        val base = state.tasks.filter { t ->
            t.tenantId == me.tenantId &&
                (owner == null || state.staff.firstOrNull { it.id == t.ownerId }?.name == owner) &&
                (keyword == null || listOfNotNull(t.patientName, t.medicalRecordNo, t.title).any { keyword in it })
        }
        val todayOpen = base.filter { it.open && (it.due == null || !it.due.isAfter(today())) }
        val journey = base.filter { t -> t.open && t.due != null && t.due.isAfter(today()) &&
            (dueFrom == null || !t.due.isBefore(dueFrom)) && (dueTo == null || t.due.isBefore(dueTo)) }
        val completed = base.filter { !it.open }
        val category = query("category")?.takeIf { it.isNotBlank() }
        val visitStatus = query("visit_status")
        val rows = when (query("view")) {
            "journey" -> journey
            "completed" -> completed
            else -> todayOpen
        }.filter { t ->
            (category == null || categoryTexts[t.category] == category) &&
                when (visitStatus) {
                    "in_progress" -> t.status in setOf("in_progress", "awaiting_consultation_decision")
                    "waiting" -> t.status == "waiting"
                    else -> true
                }
        }
        val limit = query("limit")?.toIntOrNull() ?: 20
        val offset = query("offset")?.toIntOrNull() ?: 0
        ok(HopuTaskListResponse(
            items = rows.drop(offset).take(limit).map { state.taskDto(it) },
            total = rows.size,
            counts = HopuTaskListCounts(pending = todayOpen.size, journey = journey.size, completed = completed.size),
            statusCounts = HopuTaskStatusCountsDTO(
                all = todayOpen.size,
                inProgress = todayOpen.count { it.status in setOf("in_progress", "awaiting_consultation_decision") },
                waiting = todayOpen.count { it.status == "waiting" },
                completed = completed.size,
            ),
            limit = limit,
            offset = offset,
        ))
    },
    Route("GET", "/api/v1/clinic/tasks/{id}") { taskOk(task(params[0])) },
    Route("POST", "/api/v1/clinic/tasks/{id}/complete") {
        val t = openTask(params[0])
        checkRowVersion(t)
        val result = text("result")?.trim().orEmpty()
        if (result.isEmpty() && t.createdSource != "ai_recommend") throw ApiError(400, "请填写跟进结果", "VALIDATION_ERROR")
        t.result = result
        t.channel = text("channel")
        t.scoreResult()
        t.finish("done")
        taskOk(t)
    },
    // With a reason_code it is the AI ignore (answers the task); without, a plain ignore.
    Route("POST", "/api/v1/clinic/tasks/{id}/ignore") {
        val t = openTask(params[0])
        val reasonCode = text("reason_code")
        if (reasonCode == null) {
            t.finish("ignored")
            return@Route ok(mapOf("id" to t.id, "status" to t.status))
        }
        checkRowVersion(t)
        if (reasonCode == "other" && text("reason_note").isNullOrBlank()) {
            throw ApiError(400, "请填写忽略原因", "VALIDATION_ERROR")
        }
        t.ignoreReason = listOfNotNull(reasonCode, text("reason_note")).joinToString(":")
        t.deferUntil = text("defer_until")
        t.finish("ignored")
        taskOk(t)
    },
    Route("GET", "/api/v1/clinic/tasks/{id}/completion") {
        val t = task(params[0])
        val text = t.result.orEmpty()
        // A met point's evidence lies in the patient's latest archived recording, as far through the talk as the point
        // is in the list.
        val recording = state.recordings.items.firstOrNull {
            it.tenantId == t.tenantId && it.state == "已归档" && it.boundPatientName == t.patientName
        }
        ok(HopuTaskCompletionDetailDTO(
            evaluation = t.score?.let {
                HopuTaskCompletionEvaluationDTO(
                    "ev-${t.id}",
                    it,
                    "scored",
                    "ai",
                    createdAt = t.completedAt ?: Instant.now().toString(),
                    judgeableWeight = 100, totalWeight = 100)
            },
            pointResults = t.talkPoints.mapIndexed { i, point ->
                val met = point.take(2) in text
                val segment = recording?.takeIf { met }?.let { transcriptSegmentAt(it, (i + 1.0) / t.talkPoints.size) }
                HopuTaskCompletionPointDTO(
                    "pt-${t.id}-$i",
                    "point_$i",
                    point,
                    1.0 / t.talkPoints.size,
                    if (met) "met" else "unmet",
                    transcriptSegmentId = segment?.id,
                    recordingId = segment?.let { recording.id },
                    startSeconds = segment?.startSeconds,
                    endSeconds = segment?.endSeconds, evidenceText = if (met) text else null)
            },
        ))
    },
    Route("POST", "/api/v1/clinic/tasks/{id}/spot-check") {
        val t = openTask(params[0])
        checkRowVersion(t)
        val verdict = required("verdict", "请选择核实结果")
        val label = mapOf("passed" to "通过", "failed" to "不通过", "unreachable" to "未接通")[verdict]
            ?: throw ApiError(400, "核实结果无效", "VALIDATION_ERROR")
        val note = text("note").orEmpty()
        t.spotCheck = (t.spotCheck ?: HopuSpotCheckDTO()).copy(verdict = verdict, verdictLabel = label, note = note,
            verdictAt = Instant.now().toString(), checkerName = me.name)
        t.finish("done")
        ok(HopuSpotCheckResultDTO(t.id, verdict, label, note))
    },
    Route("POST", "/api/v1/clinic/tasks/{id}/next-visit-feedback") {
        val t = task(params[0])
        val feedback = backend.json.decodeFromString(HopuNextVisitFeedbackDTO.serializer(), body.toString())
        if (feedback.choice == "booked" && feedback.customDate == null && feedback.intervalCode == null) {
            throw ApiError(400, "请选择下次预约时间", "VALIDATION_ERROR")
        }
        t.nextVisitFeedback = feedback
        t.rowVersion += 1
        ok(feedback)
    },
    // Completing a visit step; a consultation takes decision enter or skip, and the consultant the server asks for.
    Route("POST", "/api/v1/clinic/growth-tasks/{id}/complete") {
        val t = openTask(params[0])
        val decision = text("decision")
        val consultant = text("consultant_user_id")
        if (consultant != null && state.staff.none { it.id == consultant && it.tenantId == me.tenantId }) {
            throw ApiError(400, "咨询师不存在", "VALIDATION_ERROR")
        }
        if (t.consultantSelectionRequired && consultant == null &&
            (decision == "enter" || t.kind == "frontdesk_checkin")
        ) {
            throw ApiError(409, "请先选择咨询师", "CONSULTANT_SELECTION_REQUIRED")
        }
        if (t.kind == "consultation" && decision !in setOf("enter", "skip")) {
            throw ApiError(400, "请选择进入咨询或跳过咨询", "VALIDATION_ERROR")
        }
        t.decision = decision
        t.consultantId = consultant
        t.finish("done")
        taskOk(t)
    },
    Route("POST", "/api/v1/clinic/growth-tasks/{id}/skip") {
        val t = openTask(params[0])
        t.finish("skipped")
        taskOk(t)
    },
    Route("POST", "/api/v1/clinic/growth-tasks/{id}/transfer") {
        val t = openTask(params[0])
        val target = required("owner_staff_id", "请选择接手人")
        if (state.staff.none { it.id == target && it.tenantId == me.tenantId && it.active }) {
            throw ApiError(400, "接手人不存在", "VALIDATION_ERROR")
        }
        t.ownerId = target
        t.rowVersion += 1
        taskOk(t)
    },
    // Skipping the visit's intraoral photos finishes its capture task.
    Route("POST", "/api/v1/clinic/visit-flows/{id}/full-mouth/skip-intraoral") {
        val capture = state.tasks.filter {
            it.tenantId == me.tenantId && it.visitFlowId == params[0] && it.kind == "intraoral_capture" && it.open
        }
        if (capture.isEmpty()) throw ApiError(409, "该就诊没有待拍摄的口内照")
        capture.forEach { it.closeReason = "放弃拍摄口内照"; it.finish("skipped") }
        ok(HopuChairsideStateDTO(recordId = "fm-${params[0]}", intraoralSkipped = true))
    },
    // The checkout's WeCom QR: the visit's open checkout task names the patient; the image is a plain stand-in.
    Route("POST", "/api/v1/clinic/visit-flows/{id}/wecom-qr") {
        val t = checkoutTask(params[0])
        val masked = t.patientName.orEmpty().let { it.take(1) + "*".repeat((it.length - 1).coerceAtLeast(0)) }
        ok(HopuCheckoutWecomQrDTO(
            available = true,
            qrUrl = "${backend.baseUrl}/api/v1/clinic/visit-flows/${params[0]}/wecom-qr.png",
            state = "qr-${t.id}",
            managerName = state.staff.firstOrNull { it.id == t.ownerId }?.name,
            tenantName = state.tenant(me.tenantId).name,
            patient = HopuCheckoutWecomPatientDTO("patient-${t.id}", masked), bound = t.wecomBound,
            checkoutCompleted = !t.open,
        ))
    },
    Route("GET", "/api/v1/clinic/visit-flows/{id}/wecom-qr") {
        val t = checkoutTask(params[0])
        ok(HopuCheckoutWecomQrStatusDTO(bound = t.wecomBound, checkoutCompleted = !t.open))
    },
    Route("GET", "/api/v1/clinic/visit-flows/{id}/wecom-qr.png", open = true) {
        val image = BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB)
        // Draws a 10×10 grid of 12-pixel black and white squares whose starting colour flips with
        // the parity of the flow id's length. The PNG therefore has no finder patterns and cannot
        // be scanned, unlike a real WeCom contact QR code, which encodes data that a phone camera
        // reads.
        for (x in 0 until 120) for (y in 0 until 120) image.setRGB(
            x,
            y,
            if ((x / 12 + y / 12 + params[0].length) % 2 == 0) 0x000000 else 0xFFFFFF,
        )
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    },
    Route("POST", "/api/v1/clinic/visit-flows/{id}/consultation-tasks/{id}/abandon") {
        val t = state.tasks.firstOrNull {
            it.tenantId == me.tenantId && it.visitFlowId == params[0] &&
                (it.parallelConsultationId == params[1] || it.id == params[1])
        }
            ?: throw ApiError(404, "任务单不存在", "TASK_NOT_FOUND")
        if (!t.open) throw ApiError(409, "该任务已处理")
        t.closeReason = required("reason", "请填写放弃原因")
        t.finish("skipped")
        taskOk(t)
    },
)
