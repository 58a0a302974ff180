// Stand-in for the clinic server: the task board (任务看板) of the caller's clinic. Visit recordings are
// the visit flows of VisitRoutes.kt (ClinicState.visits) with the recordings made in them (ClinicState.recordings,
// RecordingRoutes.kt); the business checkup is a snapshot computed from ClinicState.patients and those flows at
// each 重算; the monthly assessment computes each person's daily figures from their id and the date, minus their
// consultation leave.
package standin.backend

import com.lorvetec.workbench.android.api.*
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/** One clinic's consultation leave for one month (咨询请假): recognised dates, and the hand-made changes. */
class LeaveRecord(
    val automaticDates: List<String>,
    var manualDates: List<String> = emptyList(),
    var workingDates: List<String> = emptyList(),
    var revision: Int = 1,
) {
    /**
     * Automatic dates not marked working, plus the manual ones, deduplicated and sorted. For
     * example, automatic [02, 05], working [05] and manual [09, 02] give [02, 09].
     */
    val dates: List<String> get() = ((automaticDates - workingDates.toSet()) + manualDates).distinct().sorted()
}

/** The frozen inputs of one tenant's checkup snapshot, and when it was made. */
class CheckupSnapshot(
    val generatedAt: String,
    val asOf: LocalDate,
    val patients: List<PatientRecord>,
    val visits: List<VisitFlowRecord>,
)

class TaskBoardState {
    /** Tenant id → its latest checkup snapshot; refreshes counts the 重算 asked for. */
    val checkups = mutableMapOf<String, CheckupSnapshot>()
    var checkupRefreshes = 0
    /** Tenant id → target key → override. */
    val checkupTargets = mutableMapOf<String, MutableMap<String, Double>>()
    /** "staffId/yyyy-MM" → leave. */
    val leave = mutableMapOf<String, LeaveRecord>()
    /** Tenant id → dimension key → threshold override. */
    val thresholds = mutableMapOf<String, MutableMap<String, Double>>()
}

private val checkupTargetLabels = linkedMapOf(
    "treatmentRevenue" to "本月治疗收入（元）", "firstVisitTreatRate" to "首诊治疗率（%）",
    "return90Rate" to "90 天回诊率（%）", "oldPatientReturnRate" to "老患者回诊率（%）",
)
private val checkupTargetDefaults = mapOf(
    "treatmentRevenue" to 200000.0,
    "firstVisitTreatRate" to 60.0,
    "return90Rate" to 45.0,
    "oldPatientReturnRate" to 30.0,
)
/** What each stage has paid so far, in yuan (the stand-in's own figure). */
private val stagePaid = mapOf("成交排期" to 3000.0, "治疗履约" to 12000.0, "结果维护" to 8000.0, "定期召回" to 2000.0)
private val monthlyDims = linkedMapOf("followup" to "回访完成", "recording" to "就诊录音")
private const val DEFAULT_THRESHOLD = 80.0

private fun nowText() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))

/**
 * This morning's checkup snapshot of each clinic, from the patients and the visit flows (VisitRoutes.kt's seed), and
 * 赵咨询's leave.
 */
internal fun ClinicState.seedTaskBoard() {
    val today = clinicToday()
    patients.map { it.tenantId }.distinct().forEach { tenant ->
        taskBoard.checkups[tenant] = CheckupSnapshot(
            "${today}T06:00:00",
            today,
            patients.filter { it.tenantId == tenant }.toList(),
            visits.flows.filter { it.tenantId == tenant }.toList(),
        )
    }
    // 赵咨询's leave on the 2nd of this month was recognised from the schedule.
    staff.firstOrNull { it.name == "赵咨询" && it.tenantId == "t-1" }?.let {
        // The leave is seeded on the 2nd of the month, even when today is the 1st.
        taskBoard.leave["${it.id}/${YearMonth.from(today)}"] = LeaveRecord(listOf(today.withDayOfMonth(2).toString()))
    }
}

private fun Exchange.boardAllowed() {
    val allowed = me.tenantAdmin || state.rolePermissions[me.tenantId].orEmpty()
        .any { it.role == me.role && it.permKey == "task_board.view" && it.enabled }
    if (!allowed) throw ApiError(403, "当前角色无权查看任务看板", "FORBIDDEN")
}

private fun Exchange.adminOnly(what: String) {
    if (!me.tenantAdmin && me.role != "管理员") throw ApiError(403, "仅管理员可以$what", "FORBIDDEN")
}

// ── 就诊录音 ──

private const val MIN_EFFECTIVE_SECONDS = 10

/**
 * How the board counts a visit's recording: not_started (none made), evaluating (still processed), invalid (no speech
 * or too short) or valid.
 */
private fun boardStatus(r: RecordingRecord?): String = when {
    r == null -> "not_started"
    r.state in setOf("转写中", "分析中", "重绑中") -> "evaluating"
    // A recording still being processed counts as evaluating before its length is checked. A
    // finished recording of 9 seconds counts as invalid; one of 10 seconds with text counts as
    // valid.
    r.state == "无文字" || r.durationSeconds < MIN_EFFECTIVE_SECONDS -> "invalid"
    else -> "valid"
}

/**
 * A flow with its doctor recording and, when its consultation was not skipped, its consultation recording (the latest
 * of each).
 */
private class BoardFlow(val flow: VisitFlowRecord, val doctor: RecordingRecord?, val consultation: RecordingRecord?) {
    /**
     * A flow with no consultations is neither skipped nor a consultation task, so it reports
     * "none" and expects only the doctor recording.
     */
    val consultationSkipped = flow.consultations.isNotEmpty() && flow.consultations.all { it.status == "skipped" }
    val consultationTask = flow.consultations.any { it.status != "skipped" }
    val statuses = listOf(boardStatus(doctor)) +
        if (consultationTask) listOf(boardStatus(consultation)) else emptyList()
}

private fun ClinicState.boardFlow(f: VisitFlowRecord): BoardFlow {
    fun made(role: String) = recordings.items
        .filter { it.visitFlowId == f.id && it.visitRole == role && it.state != "已作废" }
        .maxByOrNull { it.recordedAt }
    return BoardFlow(f, made("doctor"), made("consultation"))
}

private fun itemDto(r: RecordingRecord?, type: String): HopuVisitRecordingItemDTO {
    val status = boardStatus(r)
    return HopuVisitRecordingItemDTO(
        status = status,
        statusLabel = mapOf("not_started" to "未开始", "valid" to "有效", "invalid" to "无效", "evaluating" to "评估中")
            .getValue(status),
        recordingId = r?.id, recordingType = type, recordingTypeLabel = if (type == "doctor") "医生录音" else "咨询录音",
        durationSeconds = r?.durationSeconds, minimumEffectiveSeconds = MIN_EFFECTIVE_SECONDS, summary = r?.summary,
        reason = if (status != "invalid") null
            else if (r!!.durationSeconds < MIN_EFFECTIVE_SECONDS) "有效时长不足 $MIN_EFFECTIVE_SECONDS 秒"
            else "未识别到有效对话",
    )
}

private fun Exchange.flowDto(b: BoardFlow): HopuVisitRecordingFlowDTO {
    val f = b.flow
    return HopuVisitRecordingFlowDTO(
        flowId = f.id, patientId = f.patientId.orEmpty(), patientName = f.patientName,
        medicalRecordNo = state.patients.firstOrNull { it.id == f.patientId }?.medicalRecordNo.orEmpty(),
        appointmentDate = f.appointmentDate.toString(),
        doctorName = f.doctorName,
        doctorRecording = itemDto(b.doctor, "doctor"),
        consultationStatus = if (b.consultationSkipped) "skipped" else if (b.consultationTask) "consulted" else "none",
        consultationStatusLabel = if (b.consultationSkipped) "跳过咨询" else if (b.consultationTask) "已咨询" else "无咨询",
        consultationRecording = if (b.consultationTask) itemDto(b.consultation, "consultation") else null,
        consultationRecordingTask = b.consultationTask,
        expectedRecordingCount = b.statuses.size, notStartedRecordingCount = b.statuses.count { it == "not_started" },
        actualRecordingCount = b.statuses.count { it != "not_started" },
        validRecordingCount = b.statuses.count { it == "valid" },
        invalidRecordingCount = b.statuses.count { it == "invalid" },
        evaluatingRecordingCount = b.statuses.count { it == "evaluating" },
    )
}

/**
 * Any other value, including an empty or unknown range, gives the 7 days from today minus 6
 * through today.
 */
private fun rangeStart(range: String, today: LocalDate): LocalDate = when (range) {
    "today" -> today
    "30d" -> today.minusDays(29)
    else -> today.minusDays(6)
}

// The clinic's flows of the range that were not cancelled, newest day first.
private fun Exchange.visitsInRange(): List<BoardFlow> {
    boardAllowed()
    state.advanceRecordings()
    val today = clinicToday()
    val start = rangeStart(query("range").orEmpty(), today)
    return state.visits.flows.filter {
        it.tenantId == me.tenantId && it.status != "cancelled" && !it.appointmentDate.isBefore(start) &&
            !it.appointmentDate.isAfter(today)
    }
        .sortedWith(compareByDescending<VisitFlowRecord> { it.appointmentDate }.thenBy { it.appointmentTime })
        .map { state.boardFlow(it) }
}

private fun matchesStatus(b: BoardFlow, status: String): Boolean = when (status) {
    "", "doctor_task", "expected" -> true
    "consultation_task" -> b.consultationTask
    "skipped_consultation" -> b.consultationSkipped
    "recorded" -> b.statuses.any { it != "not_started" }
    else -> status in b.statuses
}

// ── 经营体检 ──

private fun pct(part: Int, whole: Int): Double? = if (whole == 0) null else (part * 1000.0 / whole).roundToInt() / 10.0

private fun target(value: Double?, key: String, targets: Map<String, Double>) = HopuBusinessCheckupTargetDTO(
    value = value,
    target = targets[key],
    targetKey = key,
    higherIsBetter = true,
)

private fun ClinicState.checkupTargets(tenant: String): Map<String, Double> =
    checkupTargetDefaults + taskBoard.checkupTargets[tenant].orEmpty()

private fun checkupMetrics(s: CheckupSnapshot, targets: Map<String, Double>): HopuBusinessCheckupMetricsDTO {
    val today = s.asOf
    val month = YearMonth.from(today)
    fun paid(p: PatientRecord) = stagePaid[p.stage] ?: 0.0
    val visits = s.visits.filter { it.status != "cancelled" && !it.appointmentDate.isAfter(today) }
    val monthPaid = s.patients.filter { YearMonth.from(it.stageEnteredAt) == month }.sumOf(::paid)
    val lastMonthPaid = s.patients.filter { YearMonth.from(it.stageEnteredAt) == month.minusMonths(1) }.sumOf(::paid)
    val monthVisits = visits.filter { YearMonth.from(it.appointmentDate) == month }
    val firstVisits = monthVisits.count { v ->
        s.patients.firstOrNull { it.id == v.patientId }?.let { YearMonth.from(it.createdAt) == month } == true
    }
    val new90 = s.patients.filter { !it.createdAt.isBefore(today.minusDays(89)) }
    val treated = new90.count { paid(it) > 0 }
    val channels = new90.groupBy { it.source }.map { (source, group) ->
        HopuBusinessCheckupChannelIntakeDTO(
            source,
            source,
            group.size,
            pct(group.count { paid(it) > 0 }, group.size),
            totalPaid = group.sumOf(::paid),
        )
    }.sortedByDescending { it.newPatients }
    val in180 = s.patients.filter { !it.createdAt.isBefore(today.minusDays(179)) }
    val returned90 = in180.count { it.stage in setOf("结果维护", "定期召回", "治疗履约") }
    // The year's revenue, from one list: what each patient filed or seen in the window has paid, counted once,
    // under the doctor of their latest visit in it; so the doctors' revenue adds up to the total.
    val seen365 = visits.filter { !it.appointmentDate.isBefore(today.minusDays(364)) }
    val payers = s.patients.filter { p ->
        paid(p) > 0 && (!p.createdAt.isBefore(today.minusDays(364)) || seen365.any { it.patientId == p.id })
    }
    val doctorOf = payers.associateWith { p ->
        seen365.filter { it.patientId == p.id }.maxByOrNull { it.appointmentDate }?.doctorName ?: "未分配医生"
    }
    val old = s.patients.filter { it.createdAt.isBefore(today.minusDays(364)) }
    val oldReturned = old.count { it.stage == "定期召回" }
    return HopuBusinessCheckupMetricsDTO(
        asOfDate = today.toString(), dataThrough = today.minusDays(1).toString(), patientCount = s.patients.size,
        targets = targets, targetDefaults = checkupTargetDefaults, targetLabels = checkupTargetLabels,
        month = HopuBusinessCheckupMonthDTO(
            label = "${month.monthValue}月",
            start = month.atDay(1).toString(),
            end = today.toString(),
            elapsedShare = today.dayOfMonth.toDouble() / month.lengthOfMonth(),
            treatmentRevenue = HopuBusinessCheckupMoneyProgressDTO(
                monthPaid,
                targets.getValue("treatmentRevenue"),
                "treatmentRevenue",
                lastMonthPaid,
            ),
            visits = HopuBusinessCheckupVisitCountsDTO(monthVisits.size, firstVisits, monthVisits.size - firstVisits),
            firstVisitRevenue = HopuBusinessCheckupPerVisitDTO(
                if (firstVisits == 0) null else monthPaid / monthVisits.size.coerceAtLeast(1),
                firstVisits,
            ),
            revisitRevenue = HopuBusinessCheckupPerVisitDTO(null, monthVisits.size - firstVisits),
        ),
        last90 = HopuBusinessCheckupLast90DTO(
            label = "近 90 天",
            start = today.minusDays(89).toString(),
            end = today.toString(),
            newPatients = new90.size,
            channels = channels,
            firstVisitTreatRate = target(pct(treated, new90.size), "firstVisitTreatRate", targets),
            nextAppointmentRate = HopuBusinessCheckupTargetDTO(pct(new90.count { it.stage != "线索触达" }, new90.size)),
        ),
        last180 = HopuBusinessCheckupLast180DTO(
            label = "近 180 天", start = today.minusDays(179).toString(), end = today.toString(),
            return90Rate = target(pct(returned90, in180.size), "return90Rate", targets),
            thirdVisitRate = HopuBusinessCheckupSimpleRateDTO(
                pct(in180.count { it.stage in setOf("结果维护", "定期召回") }, in180.size),
                in180.size,
            ),
            gap = HopuBusinessCheckupGapDTO(medianDays = 21.0, sampleSize = in180.size),
        ),
        last365 = HopuBusinessCheckupLast365DTO(
            label = "近 365 天", start = today.minusDays(364).toString(), end = today.toString(),
            revenue = HopuBusinessCheckupRevenueDTO(total = payers.sumOf(::paid), treatment = payers.sumOf(::paid)),
            doctors = (seen365.map { it.doctorName } + doctorOf.values).distinct().map { doctor ->
                HopuBusinessCheckupDoctorDTO(
                    doctor,
                    active = doctor != "未分配医生",
                    visits = seen365.count { it.doctorName == doctor },
                    revenue = payers.filter { doctorOf[it] == doctor }.sumOf(::paid),
                )
            },
            retention = HopuBusinessCheckupRetentionDTO(
                oldPatients = HopuBusinessCheckupOldPatientsDTO(old.size, oldReturned, pct(oldReturned, old.size)),
                oldPatientTarget = targets["oldPatientReturnRate"], oldPatientTargetKey = "oldPatientReturnRate",
            ),
        ),
    )
}

private fun Exchange.targetsDto(): HopuBusinessCheckupTargetsDTO =
    HopuBusinessCheckupTargetsDTO(
        state.checkupTargets(me.tenantId),
        state.taskBoard.checkupTargets[me.tenantId].orEmpty(),
        checkupTargetDefaults,
        checkupTargetLabels,
    )

// ── 月度考核 ──

private fun Exchange.monthOf(raw: String?): YearMonth = raw?.takeIf { it.isNotBlank() }?.let {
    runCatching { YearMonth.parse(it) }.getOrNull() ?: throw ApiError(400, "月份格式不对", "VALIDATION_ERROR")
}
    ?: YearMonth.from(clinicToday())

private fun Exchange.people(): List<StaffMember> = state.staff.filter {
    it.tenantId == me.tenantId && it.active && it.role != "管理员"
}

private fun Exchange.leaveOf(staffId: String, month: YearMonth) = state.taskBoard.leave["$staffId/$month"]

// The days of the month up to today (all of a past month).
private fun elapsedDays(month: YearMonth): List<LocalDate> {
    val today = clinicToday()
    val last = if (month == YearMonth.from(today)) today.dayOfMonth
        else if (month.isAfter(YearMonth.from(today))) 0
        else month.lengthOfMonth()
    return (1..last).map { month.atDay(it) }
}

/**
 * A person's figure for one day in one dimension, from their id and the date: 赵咨询-like ids ending in 3 fall behind on
 * follow-ups.
 */
private fun dayFigures(staffId: String, dim: String, date: LocalDate): Pair<Int, Int> {
    val seed = staffId.filter { it.isDigit() }.toIntOrNull() ?: 0
    // A worked case for id "s-13" on the 5th: seed 13, total = 2 + (18 % 3) = 2. For followup, 13
    // % 10 == 3 gives missed = 1 + 5 % 2 = 2, so the result is (0, 2). For recording, (13 + 5) % 7
    // ≠ 0, so the result is (2, 2).
    val total = 2 + (seed + date.dayOfMonth) % 3
    val missed = if (dim == "followup" && seed % 10 == 3) 1 + date.dayOfMonth % 2
        else if ((seed + date.dayOfMonth) % 7 == 0) 1
        else 0
    return (total - missed).coerceAtLeast(0) to total
}

private fun Exchange.thresholdOf(dim: String) = state.taskBoard.thresholds[me.tenantId]?.get(dim) ?: DEFAULT_THRESHOLD

private fun Exchange.cell(
    staffId: String?,
    dim: String,
    month: YearMonth,
    members: List<StaffMember>,
): HopuMonthlyDimensionCellDTO {
    var done = 0; var total = 0
    members.forEach { m ->
        val leave = leaveOf(m.id, month)?.dates.orEmpty().toSet()
        elapsedDays(month)
            .filter { it.toString() !in leave }
            .forEach { d -> dayFigures(m.id, dim, d).let { (a, b) -> done += a; total += b } }
    }
    // For example, 45 done of 60 gives 75.0; with the default line of 80 the cell is below the
    // line and its tone is "bad".
    val rate = if (total == 0) null else (done * 1000.0 / total).roundToInt() / 10.0
    val threshold = thresholdOf(dim)
    val below = rate != null && rate < threshold
    return HopuMonthlyDimensionCellDTO(
        key = dim,
        label = monthlyDims.getValue(dim),
        done = done,
        total = total,
        threshold = threshold,
        rate = rate,
        gap = rate?.let { it - threshold },
        tone = if (rate == null) "none" else if (below) "bad" else "good",
        chipText = rate?.let { "${it.roundToInt()}%" } ?: "—",
        hint = "考核线 ${threshold.roundToInt()}%" +
            if (staffId != null && leaveOf(staffId, month)?.dates.orEmpty().isNotEmpty()) " · 请假日不计" else "",
    )
}

private fun Exchange.personRow(m: StaffMember, month: YearMonth): HopuMonthlyPersonRowDTO {
    val dims = monthlyDims.keys.map { cell(m.id, it, month, listOf(m)) }
    return HopuMonthlyPersonRowDTO(
        staffId = m.id,
        name = m.name,
        consultationLeaveDays = leaveOf(m.id, month)?.dates.orEmpty().size,
        role = m.role,
        roles = listOf(m.role),
        failing = dims.any { it.isBelowLine }, worstGap = dims.mapNotNull { it.gap }.minOrNull(), dims = dims,
    )
}

private fun Exchange.leavePerson(m: StaffMember, month: YearMonth): HopuMonthlyConsultationLeavePersonDTO {
    val leave = leaveOf(m.id, month) ?: LeaveRecord(emptyList(), revision = 0)
    return HopuMonthlyConsultationLeavePersonDTO(
        m.id,
        m.name,
        !m.active,
        leave.dates,
        leave.revision,
        leave.automaticDates,
        leave.manualDates,
        leave.workingDates,
    )
}

private fun Exchange.doubles(name: String): Map<String, Double?> =
    body[name]?.jsonObject
        ?.mapValues { (_, v) ->
            if (v is JsonNull) null else (v as? JsonPrimitive)?.doubleOrNull
                ?: throw ApiError(400, "请输入数字", "VALIDATION_ERROR")
        }.orEmpty()

internal val taskBoardRoutes = listOf(
    Route("GET", "/api/v1/clinic/task-board/visit-recordings/summary") {
        val visits = visitsInRange()
        val today = clinicToday()
        val flows = visits.map { flowDto(it) }
        ok(
            HopuVisitRecordingSummaryDTO(
                range = query("range").orEmpty().ifEmpty { "7d" },
                startDate = rangeStart(query("range").orEmpty(), today).toString(),
                endDate = today.toString(),
                flowCount = flows.size,
                doctorRecordingTaskCount = flows.size,
                consultationRecordingTaskCount = flows.count { it.consultationRecordingTask },
                skippedConsultationCount = visits.count { it.consultationSkipped },
                expectedRecordingCount = flows.sumOf { it.expectedRecordingCount },
                notStartedRecordingCount = flows.sumOf { it.notStartedRecordingCount },
                actualRecordingCount = flows.sumOf { it.actualRecordingCount },
                validRecordingCount = flows.sumOf { it.validRecordingCount },
                invalidRecordingCount = flows.sumOf { it.invalidRecordingCount },
                evaluatingRecordingCount = flows.sumOf { it.evaluatingRecordingCount },
            ),
        )
    },
    Route("GET", "/api/v1/clinic/task-board/visit-recordings/flows") {
        val status = query("status").orEmpty()
        val matching = visitsInRange().filter { matchesStatus(it, status) }
        val limit = query("limit")?.toIntOrNull() ?: 10
        val offset = query("offset")?.toIntOrNull() ?: 0
        ok(HopuVisitRecordingFlowPageDTO(
            matching.drop(offset).take(limit).map { flowDto(it) },
            matching.size,
            limit,
            offset,
        ))
    },
    Route("GET", "/api/v1/clinic/task-board/visit-recordings/flows/{id}") {
        boardAllowed()
        val flow = state.visits.flows.firstOrNull { it.id == params[0] && it.tenantId == me.tenantId }
            ?: throw ApiError(404, "就诊流程不存在", "NOT_FOUND")
        ok(flowDto(state.boardFlow(flow)))
    },
    Route("GET", "/api/v1/clinic/task-board/checkup/summary") {
        adminOnly("查看数据大盘")
        val snapshot = state.taskBoard.checkups[me.tenantId]
        val targets = state.checkupTargets(me.tenantId)
        ok(
            if (snapshot == null) HopuBusinessCheckupSummaryDTO(targets = targets, targetLabels = checkupTargetLabels)
            else HopuBusinessCheckupSummaryDTO(
                status = "ready",
                asOfDate = snapshot.asOf.toString(),
                dataThrough = snapshot.asOf.minusDays(1).toString(),
                generatedAt = snapshot.generatedAt,
                patientCount = snapshot.patients.size,
                durationMs = 120,
                metrics = checkupMetrics(snapshot, targets),
                targets = targets,
                targetLabels = checkupTargetLabels,
            ),
        )
    },
    Route("POST", "/api/v1/clinic/task-board/checkup/refresh") {
        adminOnly("重算数据大盘")
        val today = clinicToday()
        val snapshot = CheckupSnapshot(
            nowText(),
            today,
            state.patients.filter { it.tenantId == me.tenantId }.toList(),
            state.visits.flows.filter { it.tenantId == me.tenantId }.toList(),
        )
        state.taskBoard.checkups[me.tenantId] = snapshot
        // The refresh is done on the spot: the answer is always "ready" with queued false, and the
        // id counts refreshes across all tenants.
        state.taskBoard.checkupRefreshes++
        ok(HopuBusinessCheckupRefreshDTO(
            "ready",
            today.toString(),
            "cs-${state.taskBoard.checkupRefreshes}",
            queued = false,
        ))
    },
    Route("GET", "/api/v1/clinic/task-board/checkup/targets") {
        adminOnly("查看经营目标")
        ok(targetsDto())
    },
    Route("PUT", "/api/v1/clinic/task-board/checkup/targets") {
        adminOnly("修改经营目标")
        val sent = doubles("targets")
        sent.keys.firstOrNull { it !in checkupTargetLabels }?.let {
            throw ApiError(400, "未知的目标 $it", "VALIDATION_ERROR")
        }
        sent.entries.firstOrNull { (it.value ?: 0.0) < 0 }?.let {
            throw ApiError(400, "${checkupTargetLabels[it.key]} 不能为负数", "VALIDATION_ERROR")
        }
        val overrides = state.taskBoard.checkupTargets.getOrPut(me.tenantId) { mutableMapOf() }
        // A null value removes that override, so the default comes back into effect.
        sent.forEach { (key, value) -> if (value == null) overrides.remove(key) else overrides[key] = value }
        ok(targetsDto())
    },
    Route("GET", "/api/v1/clinic/task-board/monthly") {
        boardAllowed()
        val month = monthOf(query("month"))
        val today = clinicToday()
        val role = query("role").orEmpty().ifEmpty { "all" }
        val keyword = query("keyword").orEmpty().trim()
        val everyone = people()
        val rows = everyone.map { personRow(it, month) }
            .filter { role == "all" || it.role == role }
            .filter { keyword.isEmpty() || keyword in it.name }
            .filter { query("failing_only") != "true" || it.failing }
        val limit = query("limit")?.toIntOrNull() ?: 10
        val offset = query("offset")?.toIntOrNull() ?: 0
        val days = elapsedDays(month)
        ok(
            HopuMonthlyBoardDTO(
                month = month.toString(),
                monthLabel = "${month.year}年${month.monthValue}月",
                asOf = days.lastOrNull()?.toString(),
                asOfLabel = days.lastOrNull()?.let { "数据截至 ${it.monthValue}月${it.dayOfMonth}日" }.orEmpty(),
                daysElapsed = days.size,
                daysInMonth = month.lengthOfMonth(),
                finished = month.isBefore(YearMonth.from(today)), reportDays = days.size,
                unassignedPatients = state.patients.count { it.tenantId == me.tenantId && it.stage == "线索触达" },
                isCurrentMonth = month == YearMonth.from(today),
                dimensions = monthlyDims.keys.map { cell(null, it, month, everyone) },
                roleFilters = listOf(HopuMonthlyRoleFilterDTO("all", "全部")) +
                    everyone.map { it.role }.distinct().map { HopuMonthlyRoleFilterDTO(it, it) },
                items = rows.drop(offset).take(limit),
                total = rows.size,
                limit = limit,
                offset = offset,
                canEditThresholds = me.tenantAdmin,
            ),
        )
    },
    Route("GET", "/api/v1/clinic/task-board/monthly/days") {
        boardAllowed()
        val month = monthOf(query("month"))
        val member = people().firstOrNull { it.id == query("staff_id") } ?: throw ApiError(404, "员工不存在", "NOT_FOUND")
        val dim = query("dimension")?.takeIf { it in monthlyDims } ?: throw ApiError(400, "未知的考核维度", "VALIDATION_ERROR")
        val leave = leaveOf(member.id, month)?.dates.orEmpty().toSet()
        val clinicPatients = state.patients.filter { it.tenantId == me.tenantId }
        val threshold = thresholdOf(dim)
        val days = elapsedDays(month).reversed().map { d ->
            val (done, total) = dayFigures(member.id, dim, d)
            val onLeave = d.toString() in leave
            val rate = if (onLeave || total == 0) null else (done * 1000.0 / total).roundToInt() / 10.0
            HopuMonthlyDayDTO(
                onConsultationLeave = onLeave,
                date = d.toString(),
                label = "${d.monthValue}月${d.dayOfMonth}日",
                done = if (onLeave) 0 else done,
                total = if (onLeave) 0 else total,
                rate = rate, meetsThreshold = rate?.let { it >= threshold },
                missing = if (onLeave) null
                    else (0 until total - done).map { i ->
                        clinicPatients[(d.dayOfMonth + i) % clinicPatients.size].let {
                            HopuMonthlyMissingPatientDTO(
                                it.id,
                                it.name,
                                "no_contact",
                                if (dim == "followup") "未回访" else "未录音",
                            )
                        }
                    },
            )
        }
        val followups = state.followups.filter { it.tenantId == me.tenantId && YearMonth.from(it.date) == month }
        ok(
            HopuMonthlyPersonDaysDTO(
                month.toString(), member.id, member.name, false, cell(member.id, dim, month, listOf(member)), days,
                feedbackCounts = if (dim == "followup") listOf(
                    HopuMonthlyFeedbackCountDTO("联系上了", followups.count { it.status == "done" }),
                    HopuMonthlyFeedbackCountDTO("待回访", followups.count { it.status == "pending" }),
                ) else null,
            ),
        )
    },
    Route("GET", "/api/v1/clinic/task-board/monthly/followup-items") {
        boardAllowed()
        val date = query("date").orEmpty()
        val items = state.followups.filter { it.tenantId == me.tenantId && it.date.toString() == date }
        val limit = query("limit")?.toIntOrNull() ?: 50
        ok(
            HopuMonthlyFollowupDayDTO(
                date,
                HopuMonthlyFollowupCountsDTO(
                    items.size,
                    items.count { it.status == "done" },
                    items.count { it.status == "rejected" },
                ),
                items.take(limit).map { f ->
                    HopuMonthlyFollowupRowDTO(
                        f.id,
                        f.patientId,
                        state.patients.first { it.id == f.patientId }.name,
                        "${f.typeName} · ${f.projectName}",
                        f.channelGroup,
                        f.status,
                        result = f.feedbackLabel,
                        doneAt = f.sentAt,
                    )
                },
                items.size,
            ),
        )
    },
    Route("GET", "/api/v1/clinic/task-board/monthly/consultation-leave") {
        boardAllowed()
        val month = monthOf(query("month"))
        val consultants = people().filter { it.role == "咨询" }
        ok(
            HopuMonthlyConsultationLeavePageDTO(
                month.toString(),
                "${month.year}年${month.monthValue}月",
                month.lengthOfMonth(),
                consultants.map { leavePerson(it, month) },
                consultants.size,
                50,
                0,
                canEdit = me.tenantAdmin, recognizedThrough = clinicToday().minusDays(1).toString(),
            ),
        )
    },
    Route("PUT", "/api/v1/clinic/task-board/monthly/consultation-leave") {
        adminOnly("修改咨询请假")
        val sent = backend.json.decodeFromJsonElement(HopuMonthlyConsultationLeaveUpdateBody.serializer(), body)
        val month = monthOf(sent.month)
        val member = people().firstOrNull { it.id == sent.staffId && it.role == "咨询" }
            ?: throw ApiError(404, "咨询不存在", "NOT_FOUND")
        (sent.dates + sent.manualDates.orEmpty() + sent.workingDates.orEmpty())
            .firstOrNull { !it.startsWith("$month-") }
            ?.let { throw ApiError(400, "$it 不在 $month 内", "VALIDATION_ERROR") }
        val current = leaveOf(member.id, month)
        // The client must send the revision it read, which is 0 when no record exists; each save
        // increments it, so a second save from the same read gets 409.
        if (sent.revision != (current?.revision ?: 0)) throw ApiError(409, "请假已被他人修改，请刷新后再试", "REVISION_CONFLICT")
        val record = current
            ?: LeaveRecord(emptyList(), revision = 0).also { state.taskBoard.leave["${member.id}/$month"] = it }
        // Only the manual and working lists are stored. The sent dates list is checked for the
        // month, but it is not saved, and automaticDates keeps its seeded value.
        record.manualDates = sent.manualDates.orEmpty().sorted()
        record.workingDates = sent.workingDates.orEmpty().sorted()
        record.revision++
        ok(HopuMonthlyConsultationLeaveResultDTO(member.id, record.dates, record.revision))
    },
    Route("GET", "/api/v1/clinic/task-board/monthly/thresholds") {
        boardAllowed()
        ok(thresholdsDto())
    },
    Route("PUT", "/api/v1/clinic/task-board/monthly/thresholds") {
        adminOnly("修改考核线")
        val sent = doubles("thresholds")
        // A null value passes this check and then clears that dimension's override.
        sent.entries.firstOrNull {
            it.key !in monthlyDims || (it.value ?: 0.0) !in 0.0..100.0
        }?.let { throw ApiError(400, "考核线必须在 0–100 之间", "VALIDATION_ERROR") }
        val overrides = state.taskBoard.thresholds.getOrPut(me.tenantId) { mutableMapOf() }
        sent.forEach { (key, value) -> if (value == null) overrides.remove(key) else overrides[key] = value }
        ok(thresholdsDto())
    },
)

private fun Exchange.thresholdsDto(): HopuMonthlyThresholdsDTO {
    val overrides = state.taskBoard.thresholds[me.tenantId].orEmpty()
    val defaults = monthlyDims.keys.associateWith { DEFAULT_THRESHOLD }
    return HopuMonthlyThresholdsDTO(
        defaults + overrides,
        overrides,
        defaults,
        monthlyDims.map { HopuMonthlyThresholdItemDTO(it.key, it.value) },
        me.tenantAdmin,
    )
}
