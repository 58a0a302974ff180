// Stand-in for the clinic server's visit flows (就诊流程): the day's flows with their nodes and consultations,
// node completion with the consultant check, owners, cancel/restart/delete, the external appointment system's
// preview and import, and the panoramic X-ray (全景片) candidates, sync and refusal.
package standin.backend

import com.lorvetec.workbench.android.api.HopuExternalSyncImportRowDTO
import com.lorvetec.workbench.android.api.HopuExternalSyncJobDTO
import com.lorvetec.workbench.android.api.HopuExternalSyncPreviewDTO
import com.lorvetec.workbench.android.api.HopuExternalSyncPreviewItemDTO
import com.lorvetec.workbench.android.api.HopuExternalSyncPreviewTaskDTO
import com.lorvetec.workbench.android.api.HopuExternalSyncRunRequest
import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO
import com.lorvetec.workbench.android.api.HopuPanoramicCandidateDTO
import com.lorvetec.workbench.android.api.HopuPanoramicCandidatePreviewDTO
import com.lorvetec.workbench.android.api.HopuPanoramicCandidateTaskDTO
import com.lorvetec.workbench.android.api.HopuPanoramicSyncInitiateResultDTO
import com.lorvetec.workbench.android.api.HopuPanoramicSyncJobDTO
import com.lorvetec.workbench.android.api.HopuPanoramicSyncJobStatusItemDTO
import com.lorvetec.workbench.android.api.HopuPanoramicSyncJobStatusesDTO
import com.lorvetec.workbench.android.api.HopuPanoramicTrackBatchItemDTO
import com.lorvetec.workbench.android.api.HopuPanoramicTrackBatchResponseDTO
import com.lorvetec.workbench.android.api.HopuPanoramicTrackDTO
import com.lorvetec.workbench.android.api.HopuStaffDTO
import com.lorvetec.workbench.android.api.HopuStaffPageDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowConsultationTaskDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowCountsDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowListResponse
import com.lorvetec.workbench.android.api.HopuVisitFlowNodeDTO
import com.lorvetec.workbench.android.api.RecordingScene
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.Json

/** One step of a flow; [status] is pending, in_progress, completed or skipped. */
class VisitNode(
    val id: String, val key: String, val name: String, val ownerRole: String, var ownerId: String?,
    var status: String = "pending",
    var startedAt: String? = null,
    var completedAt: String? = null,
    var completedById: String? = null,
    var note: String? = null,
)

/** A consultation (方案沟通) of a flow; [status] is pending, in_progress, completed, deferred or skipped. */
class VisitConsultation(
    val id: String, var position: String, var status: String = "pending", var consultantId: String? = null,
    val selectionRequired: Boolean = true, var note: String? = null,
)

/** [status] is in_progress, completed or cancelled; [panoramic] is null, awaiting_selection, queued or refused. */
class VisitFlowRecord(
    val id: String, val tenantId: String, val patientId: String?, var patientName: String, var patientPhone: String,
    var appointmentDate: LocalDate, var appointmentTime: String, var project: String, var doctorName: String,
    val nodes: MutableList<VisitNode>, val consultations: MutableList<VisitConsultation>,
    var status: String = "in_progress", var cancelReason: String? = null, var sourceAppointmentKey: String? = null,
    var panoramic: String? = null,
    var refuseReason: String? = null,
    var candidateBatch: Int = 0,
    var syncJobId: String? = null,
    val createdAt: String = Instant.now().toString(),
)

/** One appointment in the external system (e看牙) on a day. */
class ExternalAppointment(
    val key: String,
    val date: LocalDate,
    val time: String,
    val patientName: String,
    val phone: String,
    val project: String,
    val doctorName: String,
)

class VisitBook {
    val flows = mutableListOf<VisitFlowRecord>()
    val external = mutableListOf<ExternalAppointment>()
    val syncJobs = mutableListOf<HopuExternalSyncJobDTO>()
    var nextId = 1
}

val consultationPositions = mapOf("before_treatment" to "诊前", "after_treatment" to "诊后")

private fun ClinicState.staffIdOf(tenantId: String, role: String) = staff.firstOrNull {
    it.tenantId == tenantId && it.role == role && it.active
}?.id

/** The five steps every flow goes through, owned by the clinic's first staff member of each role. */
internal fun ClinicState.newVisitFlow(
    tenantId: String,
    patientName: String,
    phone: String,
    date: LocalDate,
    time: String,
    project: String,
    doctorName: String,
    patientId: String? = null, withConsultation: Boolean = true,
): VisitFlowRecord {
    val n = visits.nextId++
    val doctorId = staff.firstOrNull { it.tenantId == tenantId && it.name == doctorName }?.id
        ?: staffIdOf(tenantId, "医生")
    val nodes = mutableListOf(
        VisitNode(
            "vn-$n-1",
            "frontdesk_checkin",
            "前台签到",
            "前台",
            staffIdOf(tenantId, "前台"),
            status = "in_progress",
            startedAt = Instant.now().toString(),
        ),
        VisitNode("vn-$n-2", "consultation", "方案沟通", "咨询", null),
        VisitNode("vn-$n-3", "panoramic_capture", "拍摄全景片", "护助", staffIdOf(tenantId, "护助")),
        VisitNode("vn-$n-4", "doctor_exam_treatment", "医生检查治疗", "医生", doctorId),
        VisitNode("vn-$n-5", "checkout_departure", "结账离院", "前台", staffIdOf(tenantId, "前台")),
    )
    val consultations = if (withConsultation) mutableListOf(VisitConsultation("vc-$n-1", "before_treatment"))
        else mutableListOf()
    return VisitFlowRecord(
        "vf-$n",
        tenantId,
        patientId,
        patientName,
        phone,
        date,
        time,
        project,
        doctorName,
        nodes,
        consultations,
    ).also { visits.flows += it }
}

/**
 * Today in t-1: vf-1 李明 just checked in, vf-2 王芳 waits for her consultation, vf-3 刘洋 waits for the choice of
 * his panoramic X-ray (the assistant's reminder opens it), vf-4 赵磊 is done, vf-5 陈静 was cancelled; the tasks
 * (TaskRoutes.kt) name these ids. Tomorrow: vf-6 周强. Then the earlier visits (seedEarlierVisits), and 郑浩's visit today
 * in t-2.
 */
internal fun ClinicState.seedVisits() {
    val today = LocalDate.now()
    fun patient(name: String) = patients.first { it.name == name && it.tenantId == "t-1" }
    fun flow(name: String, time: String, project: String, date: LocalDate = today) =
        patient(name).let { newVisitFlow("t-1", it.name, it.phone, date, time, project, "陈医生", it.id) }
    val front = staff.first { it.name == "李前台" }.id
    val consultant = staff.first { it.name == "赵咨询" && it.tenantId == "t-1" }.id
    flow("李明", "09:00", "初诊检查")
    flow("王芳", "09:30", "种植咨询").apply {
        advance(nodes[0], front)
        consultations[0].consultantId = consultant
    }
    flow("刘洋", "10:00", "种植复诊").apply {
        consultations[0].consultantId = consultant
        advance(nodes[0], front)
        advance(nodes[1], consultant)
        panoramic = "awaiting_selection"
    }
    flow("赵磊", "08:30", "复诊").apply {
        nodes.forEach {
            it.status = "completed"
            it.completedAt = Instant.now().toString()
            it.completedById = it.ownerId
        }
        consultations[0].status = "completed"
        status = "completed"
    }
    flow("陈静", "10:30", "洁牙").apply { status = "cancelled"; cancelReason = "患者改约" }
    flow("周强", "14:00", "复查", today.plusDays(1))
    visits.external += ExternalAppointment("eky-1", today, "15:00", "孙丽", patient("孙丽").phone, "补牙", "陈医生")
    visits.external += ExternalAppointment("eky-2", today, "15:30", "钱多多", "13900001111", "正畸咨询", "陈医生")
    visits.external += ExternalAppointment("eky-3", today, "16:00", "周强", patient("周强").phone, "拔牙", "黄医生")
    visits.external += ExternalAppointment(
        "eky-4",
        today.plusDays(1),
        "09:00",
        "张晓雨",
        patient("张晓雨").phone,
        "初诊检查",
        "陈医生",
    )
    seedEarlierVisits(today)
    // The other clinic (t-2): 郑浩 has just checked in.
    patients.first { it.name == "郑浩" }.let {
        newVisitFlow("t-2", it.name, it.phone, today, "09:00", "复诊", "郑医生", it.id)
    }
}

/**
 * The visits before today, all done, and the recordings made in visits (the task board's 就诊录音, ordinary
 * recordings with their flow): 王芳 yesterday skipped her consultation and has a 6-second doctor recording; 刘洋
 * two days ago has both; 陈静 three and twelve days ago had no consultation; 赵磊 five days ago has no consultation
 * recording yet, and 30 days ago had his full-mouth check (ChairsideRoutes.kt); 郑浩 (t-2) yesterday. Today 赵磊's
 * two recordings are still being analysed.
 */
private fun ClinicState.seedEarlierVisits(today: LocalDate) {
    fun done(
        name: String,
        daysAgo: Long,
        project: String,
        consultation: String? = "completed",
        tenant: String = "t-1",
        doctor: String = "陈医生",
    ) =
        patients.first { it.name == name && it.tenantId == tenant }.let { p ->
            newVisitFlow(
                tenant,
                p.name,
                p.phone,
                today.minusDays(daysAgo),
                "10:00",
                project,
                doctor,
                p.id,
                withConsultation = consultation != null,
            ).apply {
                val at = appointmentDate.atTime(10, 0)
                    .atZone(java.time.ZoneId.of("Asia/Shanghai"))
                    .toInstant()
                    .toString()
                consultations.forEach {
                    it.status = consultation!!
                    if (consultation == "completed") it.consultantId = staffIdOf(tenant, "咨询")
                }
                nodes.forEach { n ->
                    n.status = if (n.key == "consultation" && consultation != "completed") "skipped" else "completed"
                    if (n.key == "consultation") n.ownerId = consultations.firstOrNull()?.consultantId
                    n.startedAt = at; n.completedAt = at; n.completedById = n.ownerId
                }
                status = "completed"
            }
        }
    fun VisitFlowRecord.recorded(role: String, state: String, seconds: Int) {
        val doctor = role == "doctor"
        val at = appointmentDate.atTime(if (doctor) 10 else 9, 30)
        addRecording(
            state, if (doctor) doctorName else staffName(consultations.firstOrNull()?.consultantId) ?: "赵咨询",
            java.time.Duration.between(at, clinicNow()).toMinutes().coerceAtLeast(0), seconds,
            scene = if (doctor) RecordingScene.VisitTreatment.apiValue else RecordingScene.VisitConsultation.apiValue,
            source = "就诊流程",
            visit = this,
            visitRole = role,
        )
    }
    done("赵磊", 30, "全口检查")
    done("陈静", 12, "根管治疗", consultation = null).recorded("doctor", "已归档", 380)
    done("郑浩", 1, "复诊", consultation = null, tenant = "t-2", doctor = "郑医生").recorded("doctor", "已归档", 700)
    done("赵磊", 5, "复诊").recorded("doctor", "已归档", 450)
    done("陈静", 3, "根管治疗", consultation = null)
    done("刘洋", 2, "拔牙").apply { recorded("consultation", "已归档", 480); recorded("doctor", "已归档", 900) }
    done("王芳", 1, "种植咨询", consultation = "skipped").recorded("doctor", "无文字", 6)
    visits.flows.first { it.patientName == "赵磊" && it.appointmentDate == today }.apply {
        recorded("consultation", "分析中", 300); recorded("doctor", "分析中", 620)
    }
}

/** Completes [node] and starts the next open one; the flow completes with its last node. */
private fun VisitFlowRecord.advance(node: VisitNode, byId: String) {
    val now = Instant.now().toString()
    node.status = "completed"; node.completedAt = now; node.completedById = byId
    if (node.key == "consultation") {
        consultations.filter {
            it.status == "in_progress" || it.status == "pending"
        }.forEach { it.status = "completed" }
    }
    val next = nodes.firstOrNull { it.status == "pending" }
    if (next == null) status = "completed" else { next.status = "in_progress"; next.startedAt = now }
}

private fun VisitFlowRecord.current(): VisitNode? = nodes.firstOrNull {
    it.status == "in_progress" || it.status == "pending"
}

private fun ClinicState.staffName(id: String?) = id?.let { i -> staff.firstOrNull { it.id == i }?.name }

private fun ClinicState.visitFlowDto(f: VisitFlowRecord): HopuVisitFlowDTO {
    val current = f.current()
    val openConsultation = f.consultations.firstOrNull { it.status == "pending" || it.status == "in_progress" }
    val consultations = f.consultations.map { c ->
        val label = consultationPositions[c.position] ?: c.position
        HopuVisitFlowConsultationTaskDTO(
            id = c.id,
            flowId = f.id,
            patientId = f.patientId,
            originalPosition = c.position,
            currentPosition = c.position,
            originalPositionLabel = label, currentPositionLabel = label, status = c.status,
            statusText = mapOf(
                "pending" to "待咨询",
                "in_progress" to "咨询中",
                "completed" to "已完成",
                "deferred" to "已暂缓",
                "skipped" to "已放弃",
            )[c.status],
            consultantUserId = c.consultantId, consultantName = staffName(c.consultantId),
            consultantAssignmentStatus = if (c.consultantId != null) "assigned" else "unassigned",
            consultantSelectionRequired = c.selectionRequired && c.consultantId == null,
            taskId = c.id, reason = c.note,
            actions = if (c.status in setOf("pending", "in_progress", "deferred") && f.status == "in_progress") {
                listOf("defer", "skip", "assign")
            } else {
                emptyList()
            },
            deferTargets = consultationPositions.keys.filter { it != c.position },
        )
    }
    return HopuVisitFlowDTO(
        id = f.id, patientId = f.patientId, patientName = f.patientName, patientPhone = f.patientPhone,
        appointmentDate = f.appointmentDate.toString(),
        appointmentTime = f.appointmentTime,
        appointmentProject = f.project,
        consultantUserId = openConsultation?.consultantId ?: f.consultations.firstOrNull()?.consultantId,
        activeConsultantCount = f.consultations.count { it.consultantId != null && it.status != "skipped" },
        currentNode = current?.key, currentNodeName = if (f.status == "in_progress") current?.name else null,
        flowStatus = f.status, status = f.status, flowVersion = "v2",
        consultationPositions = f.consultations.map { it.position },
        taskCount = f.nodes.size,
        pendingTaskCount = f.nodes.count { it.status == "pending" || it.status == "in_progress" },
        createdAt = f.createdAt,
        completedAt = if (f.status == "completed") f.nodes.last().completedAt else null,
        nodes = f.nodes.map { n ->
            HopuVisitFlowNodeDTO(
                id = n.id,
                nodeKey = n.key,
                nodeName = n.name,
                ownerRole = n.ownerRole,
                ownerUserId = n.ownerId,
                ownerName = staffName(n.ownerId),
                completedByUserId = n.completedById,
                completedByName = staffName(n.completedById),
                nodeStatus = n.status,
                status = n.status,
                pendingConsultationTaskId = if (n.key == "consultation") openConsultation?.id else null,
                startedAt = n.startedAt,
                completedAt = n.completedAt,
                skippedAt = if (n.status == "skipped") n.completedAt else null,
            )
        },
        consultationTasks = consultations,
        consultationAddAvailable = f.status == "in_progress",
        serverNow = Instant.now().toString(),
    )
}

private fun Exchange.flow(id: String): VisitFlowRecord =
    state.visits.flows.firstOrNull { it.id == id && it.tenantId == me.tenantId }
        ?: throw ApiError(404, "就诊流程不存在", "NOT_FOUND")

private fun Exchange.openFlow(id: String): VisitFlowRecord = flow(id).also {
    if (it.status == "cancelled") throw ApiError(409, "流程已取消，请先启动流程", "FLOW_CANCELLED")
    if (it.status == "completed") throw ApiError(409, "流程已完成", "FLOW_COMPLETED")
}

private fun Exchange.consultant(id: String): StaffMember =
    state.staff.firstOrNull { it.id == id && it.tenantId == me.tenantId && it.active && it.role == "咨询" }
        ?: throw ApiError(400, "所选咨询不存在或已停用", "CONSULTANT_NOT_FOUND")

private fun Exchange.flowOk(f: VisitFlowRecord) = ok(state.visitFlowDto(f))

// Panoramic candidates: three images a day, counting back one day per earlier batch; two earlier batches exist.
private fun candidatePreview(f: VisitFlowRecord): HopuPanoramicCandidatePreviewDTO {
    val date = f.appointmentDate.minusDays(f.candidateBatch.toLong()).toString()
    val candidates = (1..3).map { i ->
        HopuPanoramicCandidateDTO(
            "pano-${f.id}-${f.candidateBatch}-$i",
            "tok-${f.id}-${f.candidateBatch}-$i",
            "${date}T09:0$i:00Z",
            "panoramic",
            2400,
            1200,
            "",
            "第 $i 张",
        )
    }
    return HopuPanoramicCandidatePreviewDTO(
        f.id,
        f.patientId.orEmpty(),
        f.patientName,
        f.appointmentDate.toString(),
        date,
        3,
        3,
        0.4,
        candidates,
    )
}

private fun candidateJobId(f: VisitFlowRecord) = "pcj-${f.id}-${f.candidateBatch}"

private fun track(f: VisitFlowRecord): HopuPanoramicTrackDTO {
    val now = Instant.now().toString()
    return when (f.panoramic) {
        "awaiting_selection" -> HopuPanoramicTrackDTO(
            "awaiting_selection",
            "待选择全景片",
            null,
            false,
            true,
            15,
            false,
            candidateJobId(f),
            3,
            f.candidateBatch >= 2,
            null,
            null,
            true,
            now,
        )
        "queued" -> HopuPanoramicTrackDTO(
            "queued",
            "等待同步",
            null,
            false,
            true,
            15,
            false,
            null,
            null,
            null,
            f.syncJobId,
            "fm-${f.id}",
            false,
            now,
        )
        "refused" -> HopuPanoramicTrackDTO(
            "refused",
            "已放弃拍摄",
            f.refuseReason,
            true,
            false,
            0,
            false,
            null,
            null,
            null,
            null,
            null,
            false,
            now,
        )
        else -> HopuPanoramicTrackDTO(
            "not_started",
            "未开始",
            null,
            false,
            false,
            30,
            false,
            null,
            null,
            null,
            null,
            null,
            false,
            now,
        )
    }
}

private fun syncJob(f: VisitFlowRecord) = HopuPanoramicSyncJobDTO(
    f.syncJobId.orEmpty(),
    f.syncJobId.orEmpty(),
    f.id,
    "fm-${f.id}",
    "queued",
    "queued",
    "等待同步",
    false,
    "pending",
    false,
    queuedAt = Instant.now().toString(),
)

private fun Exchange.externalPreview(date: LocalDate): HopuExternalSyncPreviewDTO {
    val appointments = state.visits.external.filter { it.date == date }
    val doctors = state.staff.filter { it.tenantId == me.tenantId && it.active && it.role == "医生" }
        .map { it.name }
        .toSet()
    val items = appointments.mapIndexed { i, a ->
        val existing = state.visits.flows.firstOrNull { it.tenantId == me.tenantId && it.sourceAppointmentKey == a.key }
        val doctorKnown = a.doctorName in doctors
        val status = when {
            !doctorKnown -> "missing_doctor"
            existing == null -> "ready"
            existing.appointmentTime != a.time || existing.project != a.project -> "update"
            else -> "unchanged"
        }
        val row = HopuExternalSyncImportRowDTO(
            a.date.toString(),
            a.time,
            patientName = a.patientName,
            patientPhone = a.phone,
            appointmentProject = a.project,
            doctorName = a.doctorName, sourceSystem = "e看牙", sourceAppointmentKey = a.key,
        )
        HopuExternalSyncPreviewItemDTO(
            rowKey = a.key,
            index = i,
            selected = status in setOf("ready", "update"),
            selectable = status in setOf("ready", "update"),
            status = status,
            reason = when (status) {
                "missing_doctor" -> "医生 ${a.doctorName} 未匹配员工"
                "unchanged" -> "已导入，无变化"
                else -> null
            },
            patientInfoGroupKey = a.phone,
            appointmentDate = a.date.toString(),
            patientName = a.patientName,
            patientPhone = a.phone,
            doctorName = a.doctorName, appointmentProject = a.project, row = row,
        )
    }
    return HopuExternalSyncPreviewDTO(
        appointmentDate = date.toString(), sourceSystem = "e看牙",
        missingDoctorNames = appointments.map { it.doctorName }.filter { it !in doctors }.distinct(),
        total = items.size,
        selectable = items.count { it.selectable },
        selected = items.count { it.selected },
        items = items,
        counts = mapOf(
            "ready" to items.count { it.status == "ready" },
            "update" to items.count { it.status == "update" },
        ),
    )
}

private val visitJson = Json { ignoreUnknownKeys = true }

internal val visitRoutes = listOf(
    Route("GET", "/api/v1/clinic/visit-flows") {
        val date = query("date")?.let { LocalDate.parse(it) } ?: LocalDate.now()
        val status = query("status")?.takeIf { it.isNotBlank() }
        val limit = query("limit")?.toIntOrNull() ?: 10
        val offset = query("offset")?.toIntOrNull() ?: 0
        val day = state.visits.flows.filter {
            it.tenantId == me.tenantId && it.appointmentDate == date
        }.sortedBy { it.appointmentTime }
        val matching = day.filter { status == null || it.status == status }
        ok(HopuVisitFlowListResponse(
            matching.drop(offset).take(limit).map { state.visitFlowDto(it) }, matching.size, limit, offset,
            HopuVisitFlowCountsDTO(
                day.size,
                day.count { it.status == "in_progress" },
                day.count { it.status == "completed" },
                day.count { it.status == "cancelled" },
            ),
        ))
    },
    Route("GET", "/api/v1/clinic/visit-flows/full-mouth/sync-jobs/active") {
        ok(state.visits.flows.filter { it.tenantId == me.tenantId && it.panoramic == "queued" }.map { syncJob(it) })
    },
    Route("GET", "/api/v1/clinic/visit-flows/full-mouth/sync-jobs/statuses") {
        val ids = query("job_ids").orEmpty().split(",").filter { it.isNotBlank() }
        ok(HopuPanoramicSyncJobStatusesDTO(ids.map { id ->
            val f = state.visits.flows.firstOrNull { it.syncJobId == id }
            HopuPanoramicSyncJobStatusItemDTO(id, if (f == null) "missing" else "ok", f?.let { syncJob(it) })
        }))
    },
    Route("GET", "/api/v1/clinic/visit-flows/full-mouth/tracks") {
        val ids = query("flow_ids").orEmpty().split(",").filter { it.isNotBlank() }
        ok(HopuPanoramicTrackBatchResponseDTO(ids.map { id ->
            val f = state.visits.flows.firstOrNull { it.id == id && it.tenantId == me.tenantId }
            HopuPanoramicTrackBatchItemDTO(id, if (f == null) "missing" else "ok", f?.let { track(it) })
        }, 15))
    },
    Route("POST", "/api/v1/clinic/visit-flows/external-sync/preview") {
        val date = LocalDate.parse(required("appointment_date", "请选择同步日期"))
        ok(HopuExternalSyncPreviewTaskDTO("esp-${date}", "esp-${date}", "completed", preview = externalPreview(date)))
    },
    Route("GET", "/api/v1/clinic/visit-flows/external-sync/preview/{id}") {
        val date = LocalDate.parse(params[0].removePrefix("esp-"))
        ok(HopuExternalSyncPreviewTaskDTO(params[0], params[0], "completed", preview = externalPreview(date)))
    },
    // Imports the chosen rows: a new flow for each new appointment, the time and project updated for a known one.
    Route("POST", "/api/v1/clinic/visit-flows/external-sync/run") {
        val run = visitJson.decodeFromString(HopuExternalSyncRunRequest.serializer(), body.toString())
        val rows = run.rows.orEmpty()
        if (rows.isEmpty()) throw ApiError(400, "请至少选择一条预约", "NO_ROWS")
        var created = 0
        var updated = 0
        rows.forEach { r ->
            val existing = state.visits.flows.firstOrNull {
                it.tenantId == me.tenantId && it.sourceAppointmentKey == r.sourceAppointmentKey
            }
            if (existing != null) {
                existing.appointmentTime = r.appointmentTime; existing.project = r.appointmentProject; updated++
            } else {
                val patient = state.patients.firstOrNull { it.tenantId == me.tenantId && it.phone == r.patientPhone }
                state.newVisitFlow(
                    me.tenantId,
                    r.patientName,
                    r.patientPhone,
                    LocalDate.parse(r.appointmentDate),
                    r.appointmentTime,
                    r.appointmentProject,
                    r.doctorName,
                    patient?.id,
                )
                    .sourceAppointmentKey = r.sourceAppointmentKey
                created++
            }
        }
        val job = HopuExternalSyncJobDTO(
            syncId = "esj-${state.visits.nextId}",
            id = "esj-${state.visits.nextId++}",
            sourceSystem = "e看牙",
            jobType = "import",
            appointmentDate = run.appointmentDate, status = "completed", total = rows.size, success = rows.size,
            createdCount = created,
            updatedCount = updated,
            unchangedCount = 0,
            lockedCount = 0,
            completedAt = Instant.now().toString(),
        )
        state.visits.syncJobs += job
        ok(job)
    },
    Route("GET", "/api/v1/clinic/visit-flows/staff-options") {
        val offset = query("offset")?.toIntOrNull() ?: 0
        val limit = query("limit")?.toIntOrNull() ?: 30
        val keyword = query("keyword").orEmpty()
        val role = query("scope")?.takeIf { it != "default" } ?: "咨询"
        val all = state.staff.filter {
            it.tenantId == me.tenantId && it.active && it.role == role && keyword in it.name
        }
        ok(HopuStaffPageDTO(
            all.drop(offset)
                .take(limit)
                .map {
                    HopuStaffDTO(
                        it.id,
                        it.name,
                        it.phone,
                        it.role,
                        active = true,
                        displayName = it.name,
                        position = it.role,
                        userId = it.id,
                    )
                },
            (offset + limit).coerceAtMost(all.size), all.size,
        ))
    },
    Route("GET", "/api/v1/clinic/visit-flows/{id}") { flowOk(flow(params[0])) },
    // Without a decision the node completes; "enter" starts the consultation. A consultation without its consultant
    // asks for one.
    Route("POST", "/api/v1/clinic/visit-flows/{id}/nodes/{node}/complete") {
        val f = openFlow(params[0])
        val node = f.nodes.firstOrNull { it.id == params[1] } ?: throw ApiError(404, "节点不存在", "NOT_FOUND")
        if (node !== f.current()) throw ApiError(409, "只能处理当前节点「${f.current()?.name}」", "NODE_NOT_CURRENT")
        val chosen = text("consultant_user_id")?.takeIf { it.isNotBlank() }?.let { consultant(it) }
        val open = f.consultations.firstOrNull { it.status == "pending" || it.status == "in_progress" }
        if (node.key in setOf("frontdesk_checkin", "consultation") &&
            open != null && open.selectionRequired && open.consultantId == null
        ) {
            if (chosen == null) throw ApiError(409, "请先选择本次咨询负责人", "CONSULTANT_SELECTION_REQUIRED")
            open.consultantId = chosen.id
        }
        if (node.key == "consultation") node.ownerId = open?.consultantId ?: node.ownerId
        if (text("decision") == "enter") open?.status = "in_progress" else f.advance(node, me.id)
        flowOk(f)
    },
    Route("POST", "/api/v1/clinic/visit-flows/{id}/nodes/{node}/owner") {
        val f = flow(params[0])
        val node = f.nodes.firstOrNull { it.id == params[1] } ?: throw ApiError(404, "节点不存在", "NOT_FOUND")
        val owner = state.staff.firstOrNull {
            it.id == text("owner_user_id") && it.tenantId == me.tenantId && it.active
        }
            ?: throw ApiError(400, "请选择负责人", "OWNER_REQUIRED")
        node.ownerId = owner.id
        flowOk(f)
    },
    Route("POST", "/api/v1/clinic/visit-flows/{id}/consultations") {
        val f = openFlow(params[0])
        val c = consultant(required("consultant_user_id", "请选择咨询"))
        if (f.consultations.any { it.consultantId == c.id && it.status in setOf("pending", "in_progress") }) {
            throw ApiError(409, "${c.name} 已在本次就诊中负责咨询", "CONSULTANT_DUPLICATE")
        }
        f.consultations += VisitConsultation(
            "vc-${f.id.removePrefix("vf-")}-${f.consultations.size + 1}",
            "after_treatment",
            consultantId = c.id,
        )
        flowOk(f)
    },
    Route("POST", "/api/v1/clinic/visit-flows/{id}/consultations/{task}/defer") {
        val f = openFlow(params[0])
        val c = f.consultations.firstOrNull { it.id == params[1] } ?: throw ApiError(404, "咨询不存在", "NOT_FOUND")
        c.position = required("target", "请选择暂缓到的节点").takeIf { it in consultationPositions }
            ?: throw ApiError(400, "暂缓目标无效", "INVALID_TARGET")
        c.status = "deferred"; c.note = text("note")
        flowOk(f)
    },
    Route("POST", "/api/v1/clinic/visit-flows/{id}/consultations/{task}/consultant") {
        val f = openFlow(params[0])
        val c = f.consultations.firstOrNull { it.id == params[1] } ?: throw ApiError(404, "咨询不存在", "NOT_FOUND")
        c.consultantId = consultant(required("consultant_user_id", "请选择咨询")).id
        flowOk(f)
    },
    Route("POST", "/api/v1/clinic/visit-flows/{id}/consultations/{task}/skip") {
        val f = openFlow(params[0])
        val c = f.consultations.firstOrNull { it.id == params[1] } ?: throw ApiError(404, "咨询不存在", "NOT_FOUND")
        c.status = "skipped"; c.note = text("note")
        f.nodes.firstOrNull {
            it.key == "consultation" && it.status == "pending" &&
                f.consultations.none { x -> x.status in setOf("pending", "in_progress", "deferred") }
        }?.status = "skipped"
        flowOk(f)
    },
    Route("POST", "/api/v1/clinic/visit-flows/{id}/cancel") {
        val f = openFlow(params[0])
        f.status = "cancelled"; f.cancelReason = text("reason")
        flowOk(f)
    },
    Route("POST", "/api/v1/clinic/visit-flows/{id}/restart") {
        val f = flow(params[0])
        if (f.status != "cancelled") throw ApiError(409, "只有已取消的流程可以启动", "FLOW_NOT_CANCELLED")
        f.status = "in_progress"; f.cancelReason = null
        flowOk(f)
    },
    // A flow past check-in has records hanging on it; it can only be cancelled.
    Route("DELETE", "/api/v1/clinic/visit-flows/{id}") {
        val f = flow(params[0])
        if (f.nodes.any { it.key != "frontdesk_checkin" && it.status == "completed" }) {
            throw ApiError(409, "流程已有完成的节点，不能删除；可改为取消流程", "FLOW_DELETE_BLOCKED")
        }
        state.visits.flows.remove(f)
        ok(mapOf("ok" to true))
    },
    // Panoramic X-ray: the node starts and the day's candidates wait for a choice.
    Route("POST", "/api/v1/clinic/visit-flows/{id}/full-mouth/sync/initiate") {
        val f = openFlow(params[0])
        val node = f.nodes.first { it.key == "panoramic_capture" }
        if (node.status == "completed" || node.status == "skipped") throw ApiError(409, "全景片节点已结束", "NODE_DONE")
        // Skipping the consultation closes it; a chosen consultant takes it over, and the steps before the X-ray count
        // as done.
        val skip = text("consultation_decision") == "skip"
        text("consultant_user_id")
            ?.takeIf { it.isNotBlank() }
            ?.let { id -> f.consultations.firstOrNull { it.status == "pending" }?.consultantId = consultant(id).id }
        if (skip) f.consultations.filter { it.status == "pending" }.forEach { it.status = "skipped" }
        f.nodes.takeWhile { it !== node }.filter { it.status != "completed" && it.status != "skipped" }.forEach {
            it.status = if (skip && it.key == "consultation") "skipped" else "completed"
            it.completedAt = Instant.now().toString()
            it.completedById = me.id
        }
        node.status = "in_progress"; node.startedAt = node.startedAt ?: Instant.now().toString()
        f.panoramic = "awaiting_selection"; f.candidateBatch = 0
        ok(HopuPanoramicSyncInitiateResultDTO(
            true,
            node.key,
            HopuPanoramicCandidateTaskDTO(
                candidateJobId(f),
                candidateJobId(f),
                "completed",
                preview = candidatePreview(f),
            ),
            track(f),
        ))
    },
    Route("GET", "/api/v1/clinic/visit-flows/{id}/full-mouth/track") { ok(track(flow(params[0]))) },
    Route("GET", "/api/v1/clinic/visit-flows/{id}/full-mouth/candidates/{job}") {
        val f = flow(params[0])
        if (f.panoramic != "awaiting_selection" || params[1] != candidateJobId(f)) {
            throw ApiError(404, "候选任务已过期，请重新拉取", "NOT_FOUND")
        }
        ok(HopuPanoramicCandidateTaskDTO(params[1], params[1], "completed", preview = candidatePreview(f)))
    },
    // An earlier batch: the day before the last one looked at.
    Route("POST", "/api/v1/clinic/visit-flows/{id}/full-mouth/candidates") {
        val f = openFlow(params[0])
        if (f.candidateBatch >= 2) throw ApiError(409, "没有更早的全景片", "EARLIER_EXHAUSTED")
        f.candidateBatch++; f.panoramic = "awaiting_selection"
        ok(HopuPanoramicCandidateTaskDTO(
            candidateJobId(f),
            candidateJobId(f),
            "completed",
            preview = candidatePreview(f),
        ))
    },
    Route("POST", "/api/v1/clinic/visit-flows/{id}/full-mouth/sync") {
        val f = openFlow(params[0])
        val id = required("candidate_id", "请选择全景片")
        if (
            candidatePreview(f).candidates.none { it.candidateId == id && it.candidateToken == text("candidate_token") }
        ) {
            throw ApiError(409, "所选全景片已失效，请重新选择", "CANDIDATE_STALE")
        }
        f.panoramic = "queued"; f.syncJobId = "psj-${f.id}"
        f.advance(f.nodes.first { it.key == "panoramic_capture" }, me.id)
        ok(syncJob(f))
    },
    Route("POST", "/api/v1/clinic/visit-flows/{id}/full-mouth/refuse") {
        val f = openFlow(params[0])
        val reason = required("reason", "请填写放弃原因")
        val node = f.nodes.first { it.key == "panoramic_capture" }
        f.panoramic = "refused"; f.refuseReason = reason
        node.note = reason
        if (node === f.current()) f.advance(node, me.id).also { node.status = "skipped" } else node.status = "skipped"
        ok(HopuFullMouthRecordDTO(
            id = "fm-${f.id}",
            patientId = f.patientId,
            patientName = f.patientName,
            flowId = f.id,
            status = "refused",
            panoramicCaptureStatus = "refused",
            panoramicCaptureNote = reason,
        ))
    },
)
