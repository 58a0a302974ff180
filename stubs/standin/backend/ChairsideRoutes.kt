// Stand-in for the clinic server: the chairside intraoral capture of a visit (photos, findings, dentition stage,
// submit / no issue / skip), the doctor's confirmation, the report preview and its PDF, and the full-mouth
// records built from them (tooth tags, re-analysis). Kept in ClinicState.chairside.
package standin.backend

import com.lorvetec.workbench.android.api.HopuChairsideCaptureCountsDTO
import com.lorvetec.workbench.android.api.HopuChairsideChecklistDTO
import com.lorvetec.workbench.android.api.HopuChairsideFindingDTO
import com.lorvetec.workbench.android.api.HopuChairsideHomeCareDTO
import com.lorvetec.workbench.android.api.HopuChairsideAskDoctorItemDTO
import com.lorvetec.workbench.android.api.HopuChairsideIssueExplanationDTO
import com.lorvetec.workbench.android.api.HopuChairsideIssueOptionDTO
import com.lorvetec.workbench.android.api.HopuChairsideOptionDTO
import com.lorvetec.workbench.android.api.HopuChairsidePhotoDTO
import com.lorvetec.workbench.android.api.HopuChairsideReportFindingDTO
import com.lorvetec.workbench.android.api.HopuChairsideReportPhotoDTO
import com.lorvetec.workbench.android.api.HopuChairsideReportPreviewDTO
import com.lorvetec.workbench.android.api.HopuChairsideSessionDTO
import com.lorvetec.workbench.android.api.HopuChairsideSigningDoctorDTO
import com.lorvetec.workbench.android.api.HopuChairsideStateDTO
import com.lorvetec.workbench.android.api.HopuChairsideUploadTargetDTO
import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO
import com.lorvetec.workbench.android.api.HopuFullMouthToothFindingDTO
import com.lorvetec.workbench.android.api.HopuIntraoralPhotoDTO
import com.lorvetec.workbench.android.api.HopuPanoramicSyncJobDTO
import com.lorvetec.workbench.android.api.HopuPatientFullMouthSummaryDTO
import com.lorvetec.workbench.android.ui.FullMouthDentition
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class ChairsidePhoto(
    val id: String,
    var bytes: ByteArray? = null,
    var width: Int = 0,
    var height: Int = 0,
    var finalized: Boolean = false,
)

class ChairsideFinding(
    val id: String,
    val photoId: String,
    var issueTag: String,
    var toothCode: String,
    var treated: Boolean,
)

/** One visit's capture and full-mouth record; [doctorTags] are the tooth tags a doctor set on the record. */
class ChairsideRecord(
    val id: String, val tenantId: String, val flowId: String, val patientId: String?, val patientName: String,
    val patientPhone: String?, val appointmentDate: LocalDate, val patientAge: String = "",
) {
    val photos = mutableListOf<ChairsidePhoto>()
    val findings = mutableListOf<ChairsideFinding>()
    var stage: String = FullMouthDentition.PERMANENT
    var stageSource: String = FullMouthDentition.SOURCE_DEFAULT
    var submitted = false
    var noIssue = false
    var skipped = false
    var doctorStatus = ""
    var signingDoctorId: String? = null
    var confirmedAt: String? = null
    var analysisRuns = 1
    val doctorTags = linkedMapOf<String, List<String>>()
    val shown get() = photos.filter { it.finalized }
}

/** The visit flow (VisitRoutes.kt) a capture is made for, as the capture reads it: its clinic, patient and day. */
class ChairsideFlow(
    val flowId: String,
    val tenantId: String,
    val patientId: String?,
    val patientName: String,
    val patientPhone: String?,
    val date: LocalDate,
    val age: String = "",
)

class ChairsideBook {
    val records = mutableListOf<ChairsideRecord>()
    private var seq = 0
    fun nextId(prefix: String) = "$prefix-${++seq}"
}

/** The issues a finding can name: tooth issues (some only for some tooth classes) and area issues. */
val chairsideIssueOptions = listOf(
    HopuChairsideIssueOptionDTO("caries", "龋齿", "蛀牙", "牙体", group = "牙体"),
    HopuChairsideIssueOptionDTO("defect", "牙体缺损", "牙齿缺了一块", "牙体", group = "牙体"),
    HopuChairsideIssueOptionDTO("residual_root", "残根", "只剩牙根", "牙体", group = "牙体"),
    HopuChairsideIssueOptionDTO("missing", "缺失", "缺牙", "牙列", group = "牙列"),
    HopuChairsideIssueOptionDTO("impacted", "阻生", "智齿长歪了", "牙列", toothClasses = listOf("wisdom"), group = "牙列"),
    HopuChairsideIssueOptionDTO("calculus", "牙结石", "牙结石", "牙周", scope = "area", group = "牙周"),
    HopuChairsideIssueOptionDTO("gingivitis", "牙龈红肿", "牙龈发炎", "牙周", scope = "area", group = "牙周"),
)

private val issueAdvice = mapOf(
    "caries" to Triple("蛀牙会越来越深，碰到神经就会疼。", "少吃甜食，睡前认真刷牙。", "这颗蛀牙需要补吗？"),
    "defect" to Triple("缺损的地方容易塞牙、继续崩裂。", "避免用这颗牙咬硬物。", "缺损需要做嵌体或牙冠吗？"),
    "residual_root" to Triple("残根容易反复发炎。", "保持这一侧清洁，疼痛加重尽快就诊。", "残根要拔还是能保留？"),
    "missing" to Triple("缺牙久了邻牙会倾斜。", "两侧均衡咀嚼。", "缺牙适合种植还是镶牙？"),
    "impacted" to Triple("阻生智齿容易让前面的牙发炎。", "刷到最里面，漱口保持清洁。", "智齿需要拔吗？"),
    "calculus" to Triple("牙结石会让牙龈发炎、出血。", "每天用牙线，定期洁牙。", "多久洗一次牙合适？"),
    "gingivitis" to Triple("牙龈发炎刷牙容易出血。", "用软毛牙刷，轻柔刷牙龈边缘。", "牙龈出血需要治疗吗？"),
)

private val quadrantNames = listOf("右上", "左上", "左下", "右下")
private val permanentNames = listOf("中切牙", "侧切牙", "尖牙", "第一前磨牙", "第二前磨牙", "第一磨牙", "第二磨牙", "第三磨牙")
private val deciduousNames = listOf("乳中切牙", "乳侧切牙", "乳尖牙", "第一乳磨牙", "第二乳磨牙")

fun chairsideToothName(code: String): String = when {
    FullMouthDentition.isPermanent(code) -> quadrantNames[code[0] - '1'] + permanentNames[code[1] - '1']
    FullMouthDentition.isDeciduous(code) -> quadrantNames[code[0] - '5'] + deciduousNames[code[1] - '1']
    else -> "区域"
}

private val permanentCodes = (1..4).flatMap { q -> (1..8).map { "$q$it" } }
private val deciduousCodes = (5..8).flatMap { q -> (1..5).map { "$q$it" } }

private fun option(code: String) = chairsideIssueOptions.firstOrNull { it.code == code }

/** A small solid PNG, for seeded photos. */
fun chairsidePng(rgb: Int, width: Int = 800, height: Int = 600): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = Color(rgb); fillRect(0, 0, width, height); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/**
 * 赵磊 (t-1) had his full-mouth check last month (his visit flow of 30 days ago): three photos, three findings, confirmed
 * by 陈医生.
 */
internal fun ClinicState.seedChairside() {
    val check = visits.flows.firstOrNull { it.tenantId == "t-1" && it.patientName == "赵磊" && it.project == "全口检查" }
        ?: return
    val patient = patients.first { it.id == check.patientId }
    val date = check.appointmentDate
    val record = ChairsideRecord("fm-1", "t-1", check.id, patient.id, patient.name, patient.phone, date, "34").apply {
        listOf(0xC98A7A, 0xD9A090, 0xB87868).forEachIndexed { i, rgb ->
            photos += ChairsidePhoto("fm-1-p$i", chairsidePng(rgb), 800, 600, true)
        }
        findings += ChairsideFinding("fm-1-f1", "fm-1-p0", "caries", "16", false)
        findings += ChairsideFinding("fm-1-f2", "fm-1-p1", "caries", "26", true)
        findings += ChairsideFinding("fm-1-f3", "fm-1-p2", "calculus", "", false)
        stageSource = FullMouthDentition.SOURCE_AGE
        submitted = true
        doctorStatus = "confirmed"
        signingDoctorId = staff.firstOrNull { it.tenantId == "t-1" && it.role == "医生" }?.id
        confirmedAt = date.atTime(11, 0).toString()
        doctorTags["16"] = listOf("龋齿")
    }
    chairside.records += record
    // 王芳's capture of today (her flow vf-2) was submitted: one photo, a caries on 36, not yet confirmed by the doctor.
    val wang = visits.flows.firstOrNull { it.tenantId == "t-1" && it.patientName == "王芳" } ?: return
    chairside.records += ChairsideRecord(
        "fm-2",
        "t-1",
        wang.id,
        wang.patientId,
        wang.patientName,
        wang.patientPhone,
        wang.appointmentDate,
    ).apply {
        photos += ChairsidePhoto("fm-2-p0", chairsidePng(0xC98070), 800, 600, true)
        findings += ChairsideFinding("fm-2-f1", "fm-2-p0", "caries", "36", false)
        submitted = true
    }
}

// The clinic's visit flow of that id; a flow the clinic doesn't keep is taken as one of today without a patient.
private fun Exchange.flowOf(flowId: String): ChairsideFlow =
    state.visits.flows.firstOrNull { it.id == flowId && it.tenantId == me.tenantId }
        ?.let { ChairsideFlow(it.id, it.tenantId, it.patientId, it.patientName, it.patientPhone, it.appointmentDate) }
        ?: ChairsideFlow(flowId, me.tenantId, null, "患者", null, clinicToday())

// A submitted capture ends the flow's photo task and asks the doctor to confirm the report.
private fun Exchange.handToDoctor(record: ChairsideRecord, result: String) {
    val flowTasks = state.tasks.filter { it.tenantId == record.tenantId && it.visitFlowId == record.flowId }
    flowTasks.filter { it.kind == "intraoral_capture" && it.open }.forEach {
        it.status = "done"; it.result = result; it.completedAt = Instant.now().toString(); it.rowVersion += 1
    }
    if (flowTasks.none { it.kind == "full_mouth_confirm" && it.open }) {
        val source = flowTasks.firstOrNull()
        state.tasks += TaskRecord(
            state.chairside.nextId("task-fm"), record.tenantId, "核对全口报告", "full_mouth_confirm", "full_mouth", "pending",
            signingDoctor(record)?.id,
            record.patientName,
            source?.medicalRecordNo,
            visitFlowId = record.flowId,
            due = clinicToday(),
        )
    }
}

/** The latest full-mouth record of a patient, as the patient's detail carries it. */
fun ClinicState.latestFullMouthSummary(patientId: String): HopuPatientFullMouthSummaryDTO? =
    chairside.records.filter { it.patientId == patientId }.maxByOrNull { it.appointmentDate }?.let { r ->
        HopuPatientFullMouthSummaryDTO(
            r.id,
            r.flowId,
            r.appointmentDate.toString(),
            if (r.doctorStatus == "confirmed") "doctor_confirmed" else "pending_doctor",
            "未拍",
            0,
            if (r.doctorStatus == "confirmed") "confirmed" else "pending", overallSummary = "记录问题 ${r.findings.size} 个",
            issueTags = r.findings.mapNotNull { f -> option(f.issueTag)?.clinicianLabel }.distinct(),
            updatedAt = r.confirmedAt ?: r.appointmentDate.toString(),
        )
    }

private fun Exchange.recordForFlow(flowId: String): ChairsideRecord {
    val flow = flowOf(flowId)
    return state.chairside.records.firstOrNull { it.flowId == flowId && it.tenantId == me.tenantId }
        ?: ChairsideRecord(
            state.chairside.nextId("cr"),
            me.tenantId,
            flowId,
            flow.patientId,
            flow.patientName,
            flow.patientPhone,
            flow.date,
            flow.age,
        ).also {
            if (flow.age.isNotBlank()) {
                it.stage = flow.age.toIntOrNull()?.let { age ->
                    if (age < 6) FullMouthDentition.PRIMARY
                    else if (age <= 12) FullMouthDentition.MIXED
                    else FullMouthDentition.PERMANENT
                } ?: it.stage
                it.stageSource = FullMouthDentition.SOURCE_AGE
            }
            state.chairside.records += it
        }
}

private fun Exchange.record(id: String): ChairsideRecord =
    state.chairside.records.firstOrNull { it.id == id && it.tenantId == me.tenantId }
        ?: throw ApiError(404, "全口记录不存在", "NOT_FOUND")

private fun Exchange.openRecord(id: String): ChairsideRecord = record(id).also {
    if (it.doctorStatus == "confirmed") throw ApiError(409, "医生已核对全口报告，不能再修改口内照", "RECORD_CONFIRMED")
}

private fun Exchange.mediaUrl(photoId: String) = "${backend.baseUrl}/api/v1/clinic/chairside/media/$photoId"

private fun findingDto(r: ChairsideRecord, f: ChairsideFinding): HopuChairsideFindingDTO {
    val option = option(f.issueTag)
    val area = f.toothCode.isBlank()
    return HopuChairsideFindingDTO(
        f.id, f.issueTag, option?.clinicianLabel ?: f.issueTag, option?.patientLabel ?: f.issueTag, f.toothCode,
        if (area) "" else chairsideToothName(f.toothCode), if (area) "area" else "", "", f.treated, listOf(f.photoId),
        true, if (area) "area" else "tooth",
        if (area) "" else if (FullMouthDentition.isDeciduous(f.toothCode)) "deciduous" else "permanent",
        FullMouthDentition.toothClassOf(f.toothCode), if (area) "区域" else "",
    )
}

private fun Exchange.stateDto(r: ChairsideRecord) = HopuChairsideStateDTO(
    recordId = r.id,
    photos = r.shown.mapIndexed { i, p -> HopuChairsidePhotoDTO(p.id, mediaUrl(p.id), p.width, p.height, i) },
    findings = r.findings.map { findingDto(r, it) },
    captureSubmitted = r.submitted,
    noIssueConfirmed = r.noIssue,
    intraoralSkipped = r.skipped,
    fullMouthChecked = r.doctorStatus == "confirmed",
    reportableFindings = r.findings.size,
    windowOpen = r.doctorStatus != "confirmed",
    confirmReady = r.submitted || r.noIssue,
    doctorStatus = r.doctorStatus,
    signingDoctorId = r.signingDoctorId.orEmpty(),
    issueTagOptions = chairsideIssueOptions,
    toothOptions = permanentCodes.map {
        HopuChairsideOptionDTO(it, chairsideToothName(it), FullMouthDentition.toothClassOf(it))
    },
    deciduousToothOptions = deciduousCodes.map {
        HopuChairsideOptionDTO(it, chairsideToothName(it), FullMouthDentition.toothClassOf(it))
    },
    areaLabel = "区域",
    dentitionStage = r.stage,
    dentitionStageLabel = FullMouthDentition.label(r.stage),
    dentitionStageSource = r.stageSource,
    patientAgeText = r.patientAge,
)

private fun Exchange.doctors() = state.staff.filter { it.tenantId == me.tenantId && it.role == "医生" && it.active }

private fun Exchange.signingDoctor(r: ChairsideRecord) =
    (r.signingDoctorId?.let { id -> state.staff.firstOrNull { it.id == id } } ?: doctors().firstOrNull())

private fun reportFindingDto(
    r: ChairsideRecord,
    f: ChairsideFinding,
    url: (String) -> String,
): HopuChairsideReportFindingDTO {
    val d = findingDto(r, f)
    val advice = issueAdvice[f.issueTag]
    val photo = r.photos.firstOrNull { it.id == f.photoId }
    return HopuChairsideReportFindingDTO(
        f.id, if (d.scope == "area") "区域" else d.toothPatientLabel, f.toothCode, d.patientLabel, d.clinicianLabel,
        photos = listOfNotNull(photo?.let { HopuChairsideReportPhotoDTO(url(it.id), it.width, it.height) }),
        explanation = HopuChairsideIssueExplanationDTO(
            "照片上看到${d.displayText()}。",
            advice?.first.orEmpty(),
            advice?.first.orEmpty(),
            advice?.second.orEmpty(),
        ),
        treatedThisVisit = f.treated,
        scope = d.scope,
        toothKind = d.toothKind,
        toothClass = d.toothClass,
    )
}

private fun HopuChairsideFindingDTO.displayText() = if (scope == "area") patientLabel
    else "${toothPatientLabel}有$patientLabel"

private fun Exchange.previewDto(r: ChairsideRecord): HopuChairsideReportPreviewDTO {
    val pending = r.findings.filter { !it.treated }
    val summary = when {
        r.findings.isEmpty() -> "本次口内检查没有发现需要处理的问题。"
        else -> "本次共记录 ${r.findings.size} 个问题，其中 ${r.findings.size - pending.size} 个本次已处理，${pending.size} 个建议到院处理。"
    }
    return HopuChairsideReportPreviewDTO(
        recordId = r.id,
        chairsideFindings = r.findings.map { reportFindingDto(r, it, ::mediaUrl) },
        markedTeeth = pending.map { it.toothCode }.filter { it.isNotBlank() },
        signingDoctorName = signingDoctor(r)?.name.orEmpty(),
        reportableCount = r.findings.size,
        overallSummary = summary,
        suggestedNextStep = if (pending.isEmpty()) "保持每天两次刷牙，半年后复查。" else "建议两周内到院处理标出的问题。",
        reportNumber = "FM-${r.appointmentDate.toString().replace("-", "")}-${r.id}",
        clinicName = state.tenant(r.tenantId).name,
        patientName = r.patientName,
        patientAge = r.patientAge,
        appointmentDate = r.appointmentDate.toString(),
        contactNote = "如有疑问，请联系${state.tenant(r.tenantId).name}。",
        disclaimer = "本报告根据本次口内照片整理，用于帮助您了解口腔情况，以门诊医生的诊断为准。",
        examItems = listOf("口内照片"),
        captureCounts = HopuChairsideCaptureCountsDTO(intraoralPhotos = r.shown.size),
        homeCare = pending.map { it.issueTag }.distinct().mapNotNull { tag ->
            issueAdvice[tag]?.let {
                HopuChairsideHomeCareDTO(
                    option(tag)?.patientLabel.orEmpty(),
                    it.second,
                    urgent = tag == "caries" || tag == "residual_root",
                )
            }
        },
        askDoctorItems = pending.map { it.issueTag }.distinct().mapNotNull { tag ->
            issueAdvice[tag]?.let { HopuChairsideAskDoctorItemDTO(option(tag)?.patientLabel.orEmpty(), it.third) }
        },
        dentitionStage = r.stage,
    )
}

private val intraoralPositions = listOf("front", "right", "left", "upper", "lower")

private fun Exchange.fullMouthDto(r: ChairsideRecord): HopuFullMouthRecordDTO {
    val confirmed = r.doctorStatus == "confirmed"
    val codes = (r.findings.map { it.toothCode }.filter { it.isNotBlank() } + r.doctorTags.keys).distinct()
    return HopuFullMouthRecordDTO(
        id = r.id,
        patientId = r.patientId,
        patientName = r.patientName,
        patientPhone = r.patientPhone,
        flowId = r.flowId,
        appointmentDate = r.appointmentDate.toString(),
        status = if (confirmed) "doctor_confirmed" else if (r.submitted || r.noIssue) "pending_doctor" else "capturing",
        intraoralCaptureStatus = when {
            r.skipped -> "skipped"
            r.submitted || r.noIssue -> "submitted"
            else -> "pending"
        },
        intraoralPhotos = r.shown.mapIndexed { i, p ->
            HopuIntraoralPhotoDTO(p.id, intraoralPositions.getOrElse(i) { "other" }, mediaUrl(p.id), p.width, p.height)
        },
        inputMode = "chairside",
        aiStatus = "completed",
        doctorStatus = if (confirmed) "confirmed" else "pending",
        reportStatus = if (confirmed) "ready" else "pending",
        reportReady = confirmed,
        readOnly = false,
        overallSummary = previewDto(r).overallSummary,
        toothFindings = codes.map { code ->
            HopuFullMouthToothFindingDTO(
                code, code, chairsideToothName(code),
                aiIssueTags = r.findings.filter { it.toothCode == code }
                    .mapNotNull { option(it.issueTag)?.clinicianLabel }
                    .distinct(),
                doctorIssueTags = r.doctorTags[code].orEmpty(),
            )
        },
    )
}

// A one-page PDF of the report's numbers: the stand-in for the server's rendering (Helvetica, so only ASCII lines).
private fun chairsidePdf(lines: List<String>): ByteArray {
    val text = lines
        .mapIndexed { i, line ->
            "BT /F1 12 Tf 50 ${780 - i * 18} Td (${line.filter { it.code < 128 }.replace("(", "").replace(")", "")}) Tj ET"
        }.joinToString("\n")
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
        "<< /Length ${text.length} >>\nstream\n$text\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}

private fun Exchange.bool(name: String) = (body[name] as? JsonPrimitive)?.booleanOrNull

private fun Exchange.strings(name: String) = (body[name] as? JsonArray)
    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    .orEmpty()

// A tooth already recorded at the position of [code] under another code (e.g. 54 where 14 is recorded).
private fun ChairsideRecord.positionTakenBy(code: String, except: String? = null): String? =
    findings.firstOrNull {
        it.id != except && it.toothCode.isNotBlank() && it.toothCode != code &&
            FullMouthDentition.positionKey(it.toothCode) == FullMouthDentition.positionKey(code)
    }?.toothCode

internal val chairsideRoutes = listOf(
    Route("GET", "/api/v1/clinic/visit-flows/{id}/chairside") { ok(stateDto(recordForFlow(params[0]))) },
    Route("POST", "/api/v1/clinic/visit-flows/{id}/chairside/photo-sessions") {
        val record = recordForFlow(params[0])
        if (record.doctorStatus == "confirmed") throw ApiError(409, "医生已核对全口报告，不能再加照片", "RECORD_CONFIRMED")
        val photo = ChairsidePhoto(state.chairside.nextId("cp")).also { record.photos += it }
        val target = HopuChairsideUploadTargetDTO(
            "chairside/${record.id}/${photo.id}.jpg",
            "${backend.baseUrl}/api/v1/clinic/chairside/uploads/${photo.id}",
            mapOf("Content-Type" to "image/jpeg"),
        )
        ok(HopuChairsideSessionDTO(
            record.id,
            "cs-${photo.id}",
            photo.id,
            listOf(target),
            Instant.now().plusSeconds(900).toString(),
        ))
    },
    // The upload target: no token, as with the object store the real server hands out.
    Route("PUT", "/api/v1/clinic/chairside/uploads/{photo}", open = true) {
        val photo = state.chairside.records.flatMap { it.photos }.firstOrNull { it.id == params[0] }
            ?: throw ApiError(404, "上传地址已失效", "NOT_FOUND")
        photo.bytes = request.body.readByteArray()
        MockResponse().setResponseCode(200)
    },
    Route("GET", "/api/v1/clinic/chairside/media/{photo}", open = true) {
        val bytes = state.chairside.records.flatMap { it.photos }.firstOrNull { it.id == params[0] }?.bytes
            ?: throw ApiError(404, "照片不存在", "NOT_FOUND")
        MockResponse()
            .setHeader(
                "Content-Type",
                if (bytes.size > 3 && bytes[1] == 'P'.code.toByte()) "image/png" else "image/jpeg",
            )
            .setBody(Buffer().write(bytes))
    },
    Route("POST", "/api/v1/clinic/chairside/{id}/photos/{photo}/finalize") {
        val record = openRecord(params[0])
        val photo = record.photos.firstOrNull { it.id == params[1] } ?: throw ApiError(404, "照片不存在", "NOT_FOUND")
        val bytes = photo.bytes ?: throw ApiError(409, "照片还没有上传完成", "UPLOAD_INCOMPLETE")
        val image = runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull()
            ?: throw ApiError(400, "照片无法识别，请重新拍摄", "INVALID_IMAGE")
        photo.width = image.width
        photo.height = image.height
        photo.finalized = true
        ok(stateDto(record))
    },
    Route("DELETE", "/api/v1/clinic/chairside/{id}/photos/{photo}") {
        val record = openRecord(params[0])
        if (!record.photos.removeIf { it.id == params[1] }) throw ApiError(404, "照片不存在", "NOT_FOUND")
        record.findings.removeIf { it.photoId == params[1] }
        ok(stateDto(record))
    },
    // One finding per tooth code (or one area finding); a position holds one tooth.
    Route("POST", "/api/v1/clinic/chairside/{id}/findings") {
        val record = openRecord(params[0])
        val photoId = required("photo_id", "请先选择照片")
        if (record.shown.none { it.id == photoId }) throw ApiError(404, "照片不存在", "NOT_FOUND")
        val issue = option(required("issue_tag", "请选择问题")) ?: throw ApiError(400, "未知的问题类型", "VALIDATION_ERROR")
        val codes = strings("tooth_codes").ifEmpty { listOfNotNull(text("tooth_code")?.takeIf { it.isNotBlank() }) }
        if (issue.scope == "area") {
            record.findings += ChairsideFinding(
                state.chairside.nextId("cf"),
                photoId,
                issue.code,
                "",
                bool("treated_this_visit") == true,
            )
        } else {
            if (codes.isEmpty()) throw ApiError(400, "请选择牙位", "VALIDATION_ERROR")
            codes.forEach { code ->
                if (!FullMouthDentition.isTooth(code)) throw ApiError(400, "牙位 $code 不存在", "VALIDATION_ERROR")
                record.positionTakenBy(code)?.let { throw ApiError(409, "这个位置已经记了 $it", "POSITION_TAKEN") }
            }
            codes.forEach {
                record.findings += ChairsideFinding(
                    state.chairside.nextId("cf"),
                    photoId,
                    issue.code,
                    it,
                    bool("treated_this_visit") == true,
                )
            }
        }
        record.noIssue = false
        ok(stateDto(record))
    },
    Route("PUT", "/api/v1/clinic/chairside/{id}/findings/{finding}") {
        val record = openRecord(params[0])
        val finding = record.findings.firstOrNull { it.id == params[1] } ?: throw ApiError(404, "问题记录不存在", "NOT_FOUND")
        text("issue_tag")?.let {
            finding.issueTag = option(it)?.code ?: throw ApiError(400, "未知的问题类型", "VALIDATION_ERROR")
        }
        text("tooth_code")?.let { code ->
            if (code.isNotBlank()) {
                record.positionTakenBy(code, finding.id)?.let { throw ApiError(409, "这个位置已经记了 $it", "POSITION_TAKEN") }
            }
            finding.toothCode = code
        }
        bool("treated_this_visit")?.let { finding.treated = it }
        ok(stateDto(record))
    },
    Route("DELETE", "/api/v1/clinic/chairside/{id}/findings/{finding}") {
        val record = openRecord(params[0])
        if (!record.findings.removeIf { it.id == params[1] }) throw ApiError(404, "问题记录不存在", "NOT_FOUND")
        ok(stateDto(record))
    },
    // A stage without a place for a recorded tooth is refused until that finding is gone.
    Route("PUT", "/api/v1/clinic/chairside/{id}/dentition-stage") {
        val record = openRecord(params[0])
        val stage = FullMouthDentition.normalize(required("stage", "请选择牙列阶段"))
        val places = FullMouthDentition.pickerCodes(stage)
        record.findings.firstOrNull { it.toothCode.isNotBlank() && it.toothCode !in places }?.let {
            throw ApiError(
                409,
                "已记录的 ${it.toothCode}（${chairsideToothName(it.toothCode)}）在「${FullMouthDentition.label(stage)}」的牙位图里没有位置，请先删除这条问题再切换。",
                "STAGE_CONFLICT",
            )
        }
        record.stage = stage
        record.stageSource = FullMouthDentition.SOURCE_MANUAL
        ok(stateDto(record))
    },
    Route("POST", "/api/v1/clinic/chairside/{id}/submit") {
        val record = openRecord(params[0])
        if (record.shown.isEmpty()) throw ApiError(400, "还没有照片，不能提交", "NO_PHOTOS")
        record.submitted = true
        handToDoctor(record, "已提交口内照 ${record.shown.size} 张")
        ok(stateDto(record))
    },
    Route("POST", "/api/v1/clinic/chairside/{id}/no-issue") {
        val record = openRecord(params[0])
        if (record.findings.isNotEmpty()) throw ApiError(409, "已经记录了问题，不能确认没有问题", "HAS_FINDINGS")
        record.noIssue = true
        record.submitted = true
        handToDoctor(record, "口内检查没有问题")
        ok(stateDto(record))
    },
    Route("GET", "/api/v1/clinic/chairside/{id}/confirm-checklist") {
        val record = record(params[0])
        val doctor = signingDoctor(record)
        ok(
            HopuChairsideChecklistDTO(
                record.id, stateDto(record).photos, if (record.doctorStatus == "confirmed") 1 else 0,
                doctor?.let { HopuChairsideSigningDoctorDTO(it.id, it.name) },
                doctors().map { HopuChairsideSigningDoctorDTO(it.id, it.name) }, doctor?.id.orEmpty(), "ready",
            ),
        )
    },
    Route("POST", "/api/v1/clinic/chairside/{id}/confirm-transit") { confirm(record(params[0]), text("behavior")) },
    Route("POST", "/api/v1/clinic/chairside/{id}/confirm") { confirm(record(params[0]), "confirmed") },
    Route("GET", "/api/v1/clinic/chairside/{id}/report-preview") { ok(previewDto(record(params[0]))) },
    Route("GET", "/api/v1/clinic/chairside/{id}/report.pdf") {
        val p = previewDto(record(params[0]))
        val lines = listOf(
            "Full-mouth report ${p.reportNumber}",
            "record: ${p.recordId}",
            "date: ${p.appointmentDate}",
            "findings: ${p.reportableCount}",
        ) +
            p.chairsideFindings.map { "- ${it.toothCode.ifBlank { "area" }}${if (it.isTreated) " treated" else ""}" }
        MockResponse().setHeader("Content-Type", "application/pdf").setBody(Buffer().write(chairsidePdf(lines)))
    },
    Route("GET", "/api/v1/clinic/patients/{id}/full-mouth-records") {
        patientOr404()
        ok(
            state.chairside.records.filter { it.patientId == params[0] && it.tenantId == me.tenantId }
                .sortedByDescending { it.appointmentDate }
                .map { fullMouthDto(it) },
        )
    },
    Route("PUT", "/api/v1/clinic/full-mouth-records/{id}/tooth-tags") {
        val record = record(params[0])
        (body["tooth_findings"] as? JsonArray)?.forEach { row ->
            val obj = row as? JsonObject ?: return@forEach
            val code = (obj["tooth_code"] as? JsonPrimitive)?.contentOrNull ?: return@forEach
            val tags = (obj["doctor_issue_tags"] as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                .orEmpty()
            if (tags.isEmpty()) record.doctorTags.remove(code) else record.doctorTags[code] = tags
        }
        ok(fullMouthDto(record))
    },
    Route("POST", "/api/v1/clinic/full-mouth-records/{id}/analyze") {
        val record = record(params[0])
        record.analysisRuns++
        ok(HopuPanoramicSyncJobDTO(
            "fma-${record.id}-${record.analysisRuns}",
            "fma-${record.id}-${record.analysisRuns}",
            record.flowId,
            record.id,
            "completed",
            "analyzed",
            "分析完成",
            true,
            "completed",
            true,
        ))
    },
)

// The doctor's confirmation: only of a capture that was submitted (or confirmed without issue).
private fun Exchange.confirm(record: ChairsideRecord, behavior: String?): MockResponse {
    if (behavior != "confirmed") throw ApiError(400, "未知的核对操作", "VALIDATION_ERROR")
    if (!record.submitted && !record.noIssue) throw ApiError(409, "口内照还没有提交，不能核对全口报告", "NOT_SUBMITTED")
    val doctor = signingDoctor(record) ?: throw ApiError(409, "本次就诊未指派医生", "NO_DOCTOR")
    record.doctorStatus = "confirmed"
    record.signingDoctorId = doctor.id
    record.confirmedAt = Instant.now().toString()
    state.tasks.filter {
        it.tenantId == record.tenantId && it.visitFlowId == record.flowId && it.kind == "full_mouth_confirm" && it.open
    }.forEach {
        it.status = "done"
        it.result = "${doctor.name} 已核对全口报告"
        it.completedAt = record.confirmedAt
        it.rowVersion += 1
    }
    return ok(stateDto(record))
}
