// Stand-in for the clinic server: the patient centre (患者中心) — the patient list with its filters and stats, one
// patient's detail, create and edit, the three owners, field history, profile facts, family contacts and quick notes
// (随手记, typed or by hold-to-talk voice), all from ClinicState.patients and ClinicState.patientCentre.
package standin.backend

import com.lorvetec.workbench.android.api.HopuAssistantVoiceRecognitionDTO
import com.lorvetec.workbench.android.api.HopuFamilyContactDTO
import com.lorvetec.workbench.android.api.HopuFamilyMemberDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.api.HopuPatientFamilyDTO
import com.lorvetec.workbench.android.api.HopuPatientStatsDTO
import com.lorvetec.workbench.android.api.HopuPatientTimelineDTO
import com.lorvetec.workbench.android.api.HopuProfileAuditItemDTO
import com.lorvetec.workbench.android.api.HopuProfileFactDTO
import com.lorvetec.workbench.android.api.HopuProfileFactFieldDTO
import com.lorvetec.workbench.android.api.HopuProfileFactOverviewDTO
import com.lorvetec.workbench.android.api.HopuProfileFactOverviewTileDTO
import com.lorvetec.workbench.android.api.HopuProfileFactPageDTO
import com.lorvetec.workbench.android.api.HopuProfileFieldHistoryDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteDTO
import com.lorvetec.workbench.android.api.HopuQuickNoteProfileImpactsDTO
import com.lorvetec.workbench.android.api.LorveTecJobDTO
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Request

/** A quick note (随手记) on a patient, and the profile changes it made. */
class QuickNoteRecord(
    val id: String, val patientId: String, val operatorName: String, val inputType: String, val content: String,
    val createdAt: String, val audioBytes: Int, val impacts: List<HopuProfileAuditItemDTO>,
)

/** One change of a patient's profile field, as the field history shows it. */
class ProfileChange(
    val id: String,
    val patientId: String,
    val fieldKey: String,
    val fieldLabel: String,
    val oldValue: String?,
    val newValue: String?,
    val sourceType: String, val operatorName: String, val createdAt: String, val quickNoteId: String? = null,
)

/** The patient centre's own state: quick notes, the profile change log, and quick-note voice streams. */
class PatientCentreState {
    val quickNotes = mutableListOf<QuickNoteRecord>()
    val changes = mutableListOf<ProfileChange>()
    val voiceStreams = mutableMapOf<String, AssistantVoiceStream>()
    var sequence = 0
    fun nextId(prefix: String) = "$prefix-${++sequence}"
}

/** The patient sources a clinic offers (渠道来源), as the current tenant answers them. */
internal val clinicPatientSources = listOf("自然流", "长期驻点", "线下活动", "义诊", "内部推荐", "客户转介绍", "美团", "抖音", "小红书", "其他系统")

private fun nowText(): String = OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS).toString()

private val fieldLabels = mapOf(
    "name" to "姓名", "phone" to "手机号", "gender" to "性别", "age" to "年龄", "source" to "来源", "stage" to "阶段",
    "project_intent" to "意向项目", "owner" to "咨询归属", "sales_owner" to "销售归属", "doctor_owner" to "医生归属",
    "intent_level" to "意向等级", "ai_summary" to "AI 摘要", "family_contact" to "家庭联系人",
)

/**
 * Owners, levels and a profile for the seeded patients of t-1, so the filters and the detail cards have something to
 * show.
 */
internal fun ClinicState.seedPatientCentre() {
    val levels = listOf("A", "B", "S", "A", "B", "C", "B", "C")
    patients.filter { it.tenantId == "t-1" }.forEachIndexed { i, p ->
        p.gender = if (i % 2 == 0) "女" else "男"
        p.age = (24 + i * 5).toString()
        p.customerLevel = levels[i % levels.size]
        p.customerScore = 60 + i * 4
        p.intentLevel = listOf("高", "中", "低")[i % 3]
        p.dealPossibility = listOf("高", "中", "低")[(i + 1) % 3]
        p.projectValue = listOf("高", "中", "低")[(i + 2) % 3]
        p.projectIntent = listOf("种植", "正畸", "洁牙", "修复")[i % 4]
        p.owner = if (i % 2 == 0) "赵咨询" else "吴经理"
        p.salesOwner = if (i < 4) "孙销售" else ""
        p.doctorOwner = if (i % 3 != 2) "陈医生" else ""
    }
}

private fun Exchange.centre() = state.patientCentre

private fun Exchange.clinicPatients() = state.patients.filter { it.tenantId == me.tenantId }

internal fun Exchange.patientOr404(id: String = params[0]) = clinicPatients().firstOrNull { it.id == id }
    ?: throw ApiError(404, "患者不存在", "NOT_FOUND")

private fun Exchange.familyContactOf(p: PatientRecord) = p.familyContactId?.let { id ->
    clinicPatients().firstOrNull { it.id == id }
}

/**
 * The assessment mock's reports (AssessmentRoutes.kt) that are this patient's: tied to its id, or authorised with its
 * phone.
 */
private fun Exchange.oralReportsOf(p: PatientRecord): List<HopuOralAssessmentDTO> =
    state.siteAssessments.mock.answer(
        Request.Builder().url("http://mock/api/v1/clinic/oral-assessments?limit=1000").build(),
    )
        .use { backend.json.decodeFromString<List<HopuOralAssessmentDTO>>(it.body!!.string()) }
        .filter { it.patientId == p.id || (p.phone.isNotBlank() && it.phone == p.phone) }

private fun Exchange.patientDto(p: PatientRecord, full: Boolean = false): HopuPatientDTO {
    val contact = familyContactOf(p)
    val reports = oralReportsOf(p)
    val notes = if (full) centre().quickNotes.filter { it.patientId == p.id } else emptyList()
    val timeline = if (!full) null else (notes.map {
        HopuPatientTimelineDTO(
            it.id,
            "quick_note",
            it.createdAt,
            it.content,
            "随手记",
            "随手记 · ${it.operatorName}",
            it.content,
            sourceType = "quick_note",
            sourceId = it.id,
            quickNoteId = it.id,
        )
    } +
        listOf(
            HopuPatientTimelineDTO(
                "stage-${p.id}",
                "stage",
                p.stageEnteredAt.atTime(9, 0).atOffset(ZoneOffset.ofHours(8)).toString(),
                "进入「${p.stage}」",
                "系统",
                "阶段变更",
                "进入「${p.stage}」",
            ),
            HopuPatientTimelineDTO(
                "created-${p.id}",
                "created",
                p.createdAt.atTime(9, 0).atOffset(ZoneOffset.ofHours(8)).toString(),
                "建档（${p.source}）",
                "系统",
                "建档",
                "来源：${p.source}",
            ),
        )).sortedByDescending { it.time }
    return HopuPatientDTO(
        id = p.id,
        dbId = p.id,
        tenant = p.tenantId,
        medicalRecordNo = p.medicalRecordNo,
        name = p.name,
        phone = p.phone,
        stage = p.stage,
        projectIntent = p.projectIntent,
        customerLevel = p.customerLevel,
        customerScore = p.customerScore,
        intentLevel = p.intentLevel,
        updatedAt = p.updatedAt,
        substatus = p.substatus.ifBlank { null },
        gender = p.gender,
        age = p.age,
        source = p.source,
        owner = p.owner.ifBlank { null },
        salesOwner = p.salesOwner.ifBlank { null },
        doctorOwner = p.doctorOwner.ifBlank { null },
        createdAt = p.createdAt.toString(), enteredStageAt = p.stageEnteredAt.toString(), aiSummary = p.aiSummary,
        dealPossibility = p.dealPossibility, projectValue = p.projectValue,
        hasOralAssessment = p.assessments.isNotEmpty() || reports.isNotEmpty(),
        oralAssessmentCount = maxOf(p.assessments.size, reports.size),
        oralAssessments = reports.takeIf { full },
        oralAssessmentWechatAdded = p.assessments.any { it.wechatAdded },
        familyContactPatientId = contact?.id, familyContactRelation = contact?.let { p.familyRelation },
        familyContact = contact?.let { HopuFamilyContactDTO(it.id, it.name, it.phone, p.familyRelation) },
        timeline = timeline,
        latestFullMouthRecord = state.latestFullMouthSummary(p.id),
    )
}

/** The list's filters, as query parameters; the stats leave out the stage so every stage keeps its count. */
private fun Exchange.filtered(withStage: Boolean): List<PatientRecord> {
    val keyword = query("keyword")?.trim().orEmpty()
    fun q(name: String) = query(name)?.takeIf { it.isNotBlank() }
    val start = q("created_start")?.take(10)?.let(LocalDate::parse)
    val end = q("created_end")?.take(10)?.let(LocalDate::parse)
    return clinicPatients().filter { p ->
        (keyword.isEmpty() || p.name.contains(keyword) || p.phone.contains(keyword) ||
            p.medicalRecordNo.orEmpty().contains(keyword)) &&
            (!withStage || q("stage") == null || p.stage == q("stage")) &&
            (q("lead_source") == null || p.source == q("lead_source")) &&
            (q("intent_level") == null || p.intentLevel == q("intent_level")) &&
            (q("deal_possibility") == null || p.dealPossibility == q("deal_possibility")) &&
            (q("project_value") == null || p.projectValue == q("project_value")) &&
            (q("customer_level") == null || p.customerLevel == q("customer_level")) &&
            (q("owner") == null || p.owner == q("owner")) &&
            (q("sales_owner") == null || p.salesOwner == q("sales_owner")) &&
            (q("doctor_owner") == null || p.doctorOwner == q("doctor_owner")) &&
            (q("has_oral_assessment") == null ||
                (p.assessments.isNotEmpty() || oralReportsOf(p).isNotEmpty()) ==
                q("has_oral_assessment").toBoolean()) &&
            (q("oral_wechat_added") == null ||
                p.assessments.any { it.wechatAdded } == q("oral_wechat_added").toBoolean()) &&
            (start == null || !p.createdAt.isBefore(start)) && (end == null || !p.createdAt.isAfter(end))
    }.sortedWith(compareByDescending<PatientRecord> { it.createdAt }.thenBy {
        it.id.removePrefix("p-").toIntOrNull() ?: 0
    })
}

private fun Exchange.recordChange(
    p: PatientRecord,
    key: String,
    old: String?,
    new: String?,
    source: String = "manual",
    noteId: String? = null,
) {
    if ((old ?: "") == (new ?: "")) return
    centre().changes += ProfileChange(
        centre().nextId("chg"),
        p.id,
        key,
        fieldLabels[key] ?: key,
        old,
        new,
        source,
        me.name,
        nowText(),
        noteId,
    )
    p.updatedAt = nowText()
}

private fun auditDto(c: ProfileChange) = HopuProfileAuditItemDTO(
    c.id,
    c.fieldKey,
    c.fieldLabel,
    oldValue = c.oldValue,
    newValue = c.newValue,
    mergeAction = "update",
    sourceType = c.sourceType,
    quickNoteId = c.quickNoteId,
    operatorName = c.operatorName,
    createdAt = c.createdAt,
    label = c.fieldLabel,
    before = c.oldValue,
    after = c.newValue,
)

private fun noteDto(n: QuickNoteRecord) = HopuQuickNoteDTO(
    n.id,
    n.patientId,
    n.operatorName,
    n.inputType,
    n.content,
    n.content.takeIf { n.inputType == "voice" },
    n.content.take(40),
    null,
    "completed", null, n.createdAt, deletable = true,
)

private fun Exchange.noteOr404() = centre().quickNotes.firstOrNull {
    it.id == params[0] && patientOr404(it.patientId).tenantId == me.tenantId
}
    ?: throw ApiError(404, "随手记不存在", "NOT_FOUND")

/** What a note changes: a stage it names, an intent it states; and the summary becomes the note's first line. */
private fun Exchange.applyNote(p: PatientRecord, noteId: String, content: String): List<HopuProfileAuditItemDTO> {
    val before = centre().changes.size
    patientStages.filter { content.contains(it) }.maxByOrNull { content.lastIndexOf(it) }?.let { stage ->
        recordChange(p, "stage", p.stage, stage, "quick_note", noteId)
        if (p.stage != stage) { p.stage = stage; p.stageEnteredAt = clinicToday() }
    }
    listOf("高", "中", "低").firstOrNull { content.contains("意向$it") || content.contains("${it}意向") }?.let { level ->
        recordChange(p, "intent_level", p.intentLevel, level, "quick_note", noteId); p.intentLevel = level
    }
    val summary = content.lineSequence().first().take(40)
    recordChange(p, "ai_summary", p.aiSummary, summary, "quick_note", noteId); p.aiSummary = summary
    return centre().changes.drop(before).map(::auditDto)
}

private fun Exchange.multipartFields(): Pair<Map<String, String>, ByteArray?> {
    val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        ?: return emptyMap<String, String>() to null
    val fields = mutableMapOf<String, String>()
    var file: ByteArray? = null
    MultipartReader(request.body, boundary).use { reader ->
        generateSequence { reader.nextPart() }.forEach { part ->
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("name=\"([^\"]+)\"").find(disposition)?.groupValues?.get(1).orEmpty()
            if ("filename=" in disposition) file = part.body.readByteArray() else fields[name] = part.body.readUtf8()
        }
    }
    return fields to file
}

private fun quickNoteVoiceDto(s: AssistantVoiceStream) = HopuAssistantVoiceRecognitionDTO(
    LorveTecJobDTO(s.id, s.status, if (s.status == "succeeded") 100 else 0),
    s.text,
)

private fun Exchange.quickNoteStream() = centre().voiceStreams[params[0]] ?: throw ApiError(404, "语音会话不存在", "NOT_FOUND")

/** The stand-in can't recognise speech: sound gives a line with its length, silence gives nothing. */
private fun recogniseQuickNote(s: AssistantVoiceStream) {
    val pcm = s.chunks.fold(ByteArray(0)) { all, c -> all + c }
    var loud = 0
    for (i in 0 until pcm.size - 1 step 2) {
        if (kotlin.math.abs((pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)) > 500) loud++
    }
    s.text = if (loud < 160) "" else "语音随手记（%.1f 秒）：患者意向中，约下周复诊".format(pcm.size / 32_000.0)
    s.status = "succeeded"
}

private fun facts(p: PatientRecord, notes: List<QuickNoteRecord>): List<HopuProfileFactDTO> {
    val basic = HopuProfileFactDTO(
        "fact-basic-${p.id}",
        p.id,
        "basic_info",
        "basic",
        title = "基本资料",
        summary = "${p.name} · ${p.gender.ifBlank { "-" }} · ${p.age.ifBlank { "-" }}岁",
        fields = listOf(
            HopuProfileFactFieldDTO("来源", JsonPrimitive(p.source), "text"),
            HopuProfileFactFieldDTO("建档日期", JsonPrimitive(p.createdAt.toString()), "text"),
        ),
        status = "active",
        sourceLabel = "门诊系统",
        confidence = 1.0,
        observedAt = p.createdAt.toString(),
        category = "basic",
        freshnessStatus = "fresh",
    )
    val assessments = p.assessments.mapIndexed { i, a ->
        HopuProfileFactDTO(
            "fact-assessment-${p.id}-$i", p.id, "oral_assessment", "assessment-$i", title = "口腔评估 · ${a.site}",
            summary = if (a.reportGenerated) "报告已生成" else "报告未生成",
            status = "active",
            sourceLabel = a.siteType,
            confidence = 1.0,
            observedAt = a.createdAt.toString(), category = "assessment", freshnessStatus = "fresh",
        )
    }
    val noteFacts = notes.map { n ->
        HopuProfileFactDTO(
            "fact-note-${n.id}",
            p.id,
            "quick_note",
            n.id,
            title = "随手记 · ${n.operatorName}",
            summary = n.content,
            status = "active",
            sourceLabel = "随手记",
            confidence = 0.8,
            observedAt = n.createdAt,
            category = "note",
            freshnessStatus = "fresh",
        )
    }
    return listOf(basic) + assessments + noteFacts
}

internal val patientRoutes = listOf(
    // The stats come before {id}, which would otherwise take "stats" for an id.
    Route("GET", "/api/v1/clinic/patients/stats") {
        val all = filtered(withStage = false)
        val today = clinicToday()
        val window = query("time_window") ?: "week"
        val start = when (window) {
            "month" -> today.minusDays(30)
            "custom" -> query("start")?.take(10)?.let(LocalDate::parse)
            else -> today.minusDays(7)
        }
        val end = if (window == "custom") query("end")?.take(10)?.let(LocalDate::parse) else today
        val inWindow = all.filter {
            (start == null || !it.createdAt.isBefore(start)) && (end == null || !it.createdAt.isAfter(end))
        }
        ok(HopuPatientStatsDTO(
            all.size,
            inWindow.size,
            all.groupingBy { it.stage }.eachCount(),
            inWindow.groupingBy { it.stage }.eachCount(),
            window,
            start?.toString(),
            end?.toString(),
        ))
    },
    Route("GET", "/api/v1/clinic/patients") {
        val limit = query("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val offset = query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        ok(filtered(withStage = true).drop(offset).take(limit).map { patientDto(it) })
    },
    Route("GET", "/api/v1/clinic/patients/{id}") { ok(patientDto(patientOr404(), full = true)) },
    Route("POST", "/api/v1/clinic/patients") {
        val name = required("name", "请输入患者姓名").trim()
        val phone = required("phone", "请输入手机号").trim()
        if (!phone.matches(Regex("1\\d{10}"))) throw ApiError(400, "请输入正确的手机号", "INVALID_PHONE")
        if (clinicPatients().any { it.phone == phone }) throw ApiError(409, "该手机号已有患者档案", "PATIENT_EXISTS")
        val p = PatientRecord(
            "p-${state.patients.size + 1}",
            me.tenantId,
            name,
            phone,
            text("stage")?.takeIf { it in patientStages } ?: "线索触达",
            text("source")?.ifBlank { null } ?: "自然流", clinicToday())
        p.gender = text("gender").orEmpty(); p.age = text("age").orEmpty(); p.substatus = text("substatus").orEmpty()
        p.projectIntent = text("project_intent") ?: "-"
        p.customerLevel = text("customer_level") ?: "C"
        p.intentLevel = text("intent_level") ?: "低"
        p.owner = text("owner").orEmpty()
        p.salesOwner = text("sales_owner").orEmpty()
        p.doctorOwner = text("doctor_owner").orEmpty()
        p.updatedAt = nowText()
        state.patients += p
        ok(patientDto(p, full = true))
    },
    Route("PATCH", "/api/v1/clinic/patients/{id}") {
        val p = patientOr404()
        val name = required("name", "请输入患者姓名").trim()
        val phone = required("phone", "请输入手机号").trim()
        if (!phone.matches(Regex("1\\d{10}"))) throw ApiError(400, "请输入正确的手机号", "INVALID_PHONE")
        recordChange(p, "name", p.name, name); p.name = name
        recordChange(p, "phone", p.phone, phone); p.phone = phone
        text("gender")?.let { recordChange(p, "gender", p.gender, it); p.gender = it }
        text("age")?.let { recordChange(p, "age", p.age, it); p.age = it }
        text("source")?.takeIf { it.isNotBlank() }?.let { recordChange(p, "source", p.source, it); p.source = it }
        text("stage")
            ?.takeIf { it in patientStages && it != p.stage }
            ?.let { recordChange(p, "stage", p.stage, it); p.stage = it; p.stageEnteredAt = clinicToday() }
        text("project_intent")?.let { recordChange(p, "project_intent", p.projectIntent, it); p.projectIntent = it }
        text("owner")?.let { recordChange(p, "owner", p.owner, it); p.owner = it }
        ok(patientDto(p, full = true))
    },
    Route("PATCH", "/api/v1/clinic/patients/{id}/owners") {
        val p = patientOr404()
        text("owner")?.let { recordChange(p, "owner", p.owner, it); p.owner = it }
        text("sales_owner")?.let { recordChange(p, "sales_owner", p.salesOwner, it); p.salesOwner = it }
        text("doctor_owner")?.let { recordChange(p, "doctor_owner", p.doctorOwner, it); p.doctorOwner = it }
        ok(patientDto(p, full = true))
    },
    Route("GET", "/api/v1/clinic/patients/{id}/profile-fields/{field}/history") {
        val p = patientOr404()
        ok(HopuProfileFieldHistoryDTO(
            p.id,
            params[1],
            centre().changes.filter { it.patientId == p.id && it.fieldKey == params[1] }.reversed().map(::auditDto),
        ))
    },
    Route("GET", "/api/v1/clinic/patients/{id}/profile-facts/summary") {
        val p = patientOr404()
        val all = facts(p, centre().quickNotes.filter { it.patientId == p.id })
        val tiles = all.groupBy { it.category }.map { (category, group) ->
            HopuProfileFactOverviewTileDTO(
                category,
                mapOf("basic" to "基本资料", "assessment" to "口腔评估", "note" to "随手记")[category] ?: category,
                category,
                group.size, highlight = category == "assessment", lines = group.take(2).mapNotNull { it.summary })
        }
        ok(HopuProfileFactOverviewDTO(all.size, nowText(), tiles))
    },
    Route("GET", "/api/v1/clinic/patients/{id}/profile-facts") {
        val p = patientOr404()
        val all = facts(p, centre().quickNotes.filter { it.patientId == p.id }).filter {
            query("category") == null || it.category == query("category")
        }
        val limit = query("limit")?.toIntOrNull() ?: 10
        val offset = query("offset")?.toIntOrNull() ?: 0
        ok(HopuProfileFactPageDTO(all.drop(offset).take(limit), all.size))
    },
    // The family: the patient, the contact it names and every patient naming it as their contact.
    Route("GET", "/api/v1/clinic/patients/{id}/family") {
        val p = patientOr404()
        fun member(
            m: PatientRecord,
            relation: String?,
            center: Boolean = false,
        ) = HopuFamilyMemberDTO(m.id, m.name, m.phone, m.gender, m.age, relation, center)
        val others = listOfNotNull(familyContactOf(p)?.let { member(it, p.familyRelation) }) +
            clinicPatients().filter { it.familyContactId == p.id }.map { member(it, "家属") }
        ok(HopuPatientFamilyDTO(p.id, member(p, "本人", true), others.distinctBy { it.patientId }, others.size))
    },
    Route("PATCH", "/api/v1/clinic/patients/{id}/family-contact") {
        val p = patientOr404()
        val contactId = text("familyContactPatientId").orEmpty()
        if (contactId.isBlank()) {
            recordChange(p, "family_contact", familyContactOf(p)?.name, null)
            p.familyContactId = null
            p.familyRelation = null
        } else {
            val contact = patientOr404(contactId)
            if (contact.id == p.id) throw ApiError(400, "不能把患者本人设为家庭联系人", "VALIDATION_ERROR")
            recordChange(p, "family_contact", familyContactOf(p)?.name, contact.name)
            p.familyContactId = contact.id; p.familyRelation = text("familyContactRelation")
        }
        ok(patientDto(p, full = true))
    },
    Route("POST", "/api/v1/clinic/patients/{id}/quick-notes") {
        val p = patientOr404()
        val (fields, audio) = multipartFields()
        val content = fields["content"]?.trim().orEmpty()
        if (content.isEmpty()) throw ApiError(400, "请输入随手记内容", "VALIDATION_ERROR")
        val id = centre().nextId("qn")
        val impacts = applyNote(p, id, content)
        val note = QuickNoteRecord(
            id,
            p.id,
            me.name,
            fields["input_type"] ?: "text",
            content,
            nowText(),
            audio?.size ?: 0,
            impacts,
        )
        centre().quickNotes += note
        ok(noteDto(note))
    },
    Route("GET", "/api/v1/clinic/quick-notes/{id}") { ok(noteDto(noteOr404())) },
    Route("GET", "/api/v1/clinic/quick-notes/{id}/profile-impacts") {
        val n = noteOr404()
        ok(HopuQuickNoteProfileImpactsDTO(n.id, n.patientId, patientOr404(n.patientId).name, "quick_note", n.impacts))
    },
    Route("DELETE", "/api/v1/clinic/quick-notes/{id}") {
        val n = noteOr404()
        centre().quickNotes.remove(n)
        ok(mapOf("deleted" to true))
    },
    Route("POST", "/api/v1/clinic/quick-notes/voice-recognitions/streams") {
        val s = AssistantVoiceStream(centre().nextId("qnv"))
        centre().voiceStreams[s.id] = s
        ok(quickNoteVoiceDto(s))
    },
    Route("POST", "/api/v1/clinic/quick-notes/voice-recognitions/streams/{id}/chunks") {
        val s = quickNoteStream()
        if (s.status == "running") s.chunks += request.body.readByteArray()
        ok(quickNoteVoiceDto(s))
    },
    Route("POST", "/api/v1/clinic/quick-notes/voice-recognitions/streams/{id}/finish") {
        val s = quickNoteStream()
        if (s.status == "running") recogniseQuickNote(s)
        ok(quickNoteVoiceDto(s))
    },
    Route("DELETE", "/api/v1/clinic/quick-notes/voice-recognitions/streams/{id}") {
        val s = quickNoteStream()
        s.status = "cancelled"; s.chunks.clear()
        ok(quickNoteVoiceDto(s))
    },
    Route("GET", "/api/v1/clinic/quick-notes/voice-recognitions/{id}") { ok(quickNoteVoiceDto(quickNoteStream())) },
)
