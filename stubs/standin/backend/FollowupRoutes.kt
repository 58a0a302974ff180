// Stand-in for the clinic server: the follow-up board (客户跟进) of the caller's clinic, computed from
// the follow-up items seeded in ClinicState.followups; drafts, visit analyses and WeCom sending are
// plain stand-ins computed from the item and the state.
package standin.backend

import com.lorvetec.workbench.android.api.*
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** One follow-up round for a patient; `channels` is what the feedback sheet offers, first = main action. */
class FollowupItem(
    val id: String, val tenantId: String, val patientId: String, var date: LocalDate,
    val channelGroup: String, val channels: List<String>, val typeKey: String, val typeName: String,
    val projectName: String, val round: Int, val doctorName: String, val treatments: List<String>,
    var draftSource: String, var riskTier: String = "green", val opportunity: Boolean = false,
) {
    var status = "pending"; var attempt = 1; var sentAt = ""; var message = ""
    var draftPolls = 0
    var feedbackCode = ""; var feedbackLabel = ""; var feedbackNote = ""; var feedbackChannel = ""
    var rejectCode = ""; var rejectLabel = ""; var rejectNote = ""; var rejectedBy = ""; var rejectedAt = ""
    var echoAnswer = ""; var internalReminderId = ""
}

/** A WeCom group-send task the stand-in "created" for an item (what the app's send asks for). */
class WeComTask(val id: String, val itemId: String, val patientName: String, val text: String)

private val followupTypes = listOf("post_treatment" to "治疗后回访", "care" to "关怀提醒", "recall" to "定期召回")
private val rejectReasons = listOf("wrong_person" to "发错人了", "already_contacted" to "已经联系过", "other" to "其他原因")
private val echoAnswers = listOf("replied" to "回了", "no_reply" to "没回", "asked_doctor" to "问了医生的事")
private fun nowText() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

/** A few of t-1's patients, with items for yesterday, today and the next days across wecom/phone/copy. */
internal fun ClinicState.seedFollowups() {
    val today = clinicToday()
    val t1 = patients.filter { it.tenantId == "t-1" }
    fun item(
        p: Int,
        days: Long,
        group: String,
        channels: List<String>,
        type: Int,
        project: String,
        round: Int,
        draft: String,
        tier: String = "green",
        opp: Boolean = false,
    ) {
        val (key, name) = followupTypes[type]
        followups += FollowupItem(
            "f-${followups.size + 1}",
            "t-1",
            t1[p].id,
            today.plusDays(days),
            group,
            channels,
            key,
            name,
            project,
            round,
            "陈医生",
            listOf(project, "口腔检查"),
            draft,
            tier,
            opp,
        )
            .also { if (draft == "ai") it.message = followupDraftFor(it, t1[p].name) }
    }
    item(0, 0, "wecom", listOf("wecom"), 0, "种植", 1, "ai", "red")
    item(1, 0, "wecom", listOf("wecom"), 0, "洁牙", 2, "ai", "yellow")
    item(2, 0, "wecom", listOf("wecom"), 1, "正畸", 1, "pending")
    item(3, 0, "phone", listOf("phone", "wechat"), 0, "拔牙", 1, "ai")
    item(4, 0, "wecom", listOf("wechat"), 2, "补牙", 1, "ai", opp = true)
    item(5, 0, "wecom", listOf("wecom"), 2, "洁牙", 3, "ai")
    item(6, 1, "phone", listOf("phone"), 0, "根管", 1, "ai")
    item(2, -1, "wecom", listOf("wecom"), 1, "美白", 1, "ai").also {
        followups.last().apply {
            status = "done"
            sentAt = "${today.minusDays(3)} 10:20"
            feedbackLabel = "联系上了"
            feedbackCode = "reached"
        }
    }
}

internal fun followupDraftFor(item: FollowupItem, patientName: String): String =
    "${patientName}您好，我是好普口腔的回访助手。您${item.projectName}后第 ${item.round} 次回访：最近感觉怎么样？有不舒服随时告诉我们。"

private fun Exchange.patientOf(item: FollowupItem) = state.patients.first { it.id == item.patientId }

private fun Exchange.followup(id: String): FollowupItem =
    state.followups.firstOrNull { it.id == id && it.tenantId == me.tenantId }
        ?: throw ApiError(404, "这条跟进不存在", "NOT_FOUND")

private fun feedbackCatalog(channels: List<String>) = channels.associateWith {
    listOf(
        HopuFollowupFeedbackGroupDTO(
            "done",
            "联系上了",
            listOf(
                HopuFollowupFeedbackOptionDTO("reached", "联系上了，挺好"),
                HopuFollowupFeedbackOptionDTO("concern", "有点不舒服"),
            ),
        ),
        HopuFollowupFeedbackGroupDTO("retry", "没联系上", listOf(HopuFollowupFeedbackOptionDTO("no_answer", "没接/没回"))),
        HopuFollowupFeedbackGroupDTO("stop", "选了就不再跟这个人", listOf(HopuFollowupFeedbackOptionDTO("refuse", "不要再联系"))),
    )
}

private fun Exchange.boardItem(item: FollowupItem): HopuFollowupBoardItemDTO {
    val p = patientOf(item)
    val today = clinicToday()
    return HopuFollowupBoardItemDTO(
        itemId = item.id,
        patientId = p.id,
        patientName = p.name,
        medicalRecordNo = p.medicalRecordNo.orEmpty(),
        phoneTail = p.phone.takeLast(4),
        typeKey = item.typeKey,
        typeName = item.typeName,
        projectName = item.projectName,
        round = item.round,
        visitDate = item.date.minusDays(7).toString(),
        doctorName = item.doctorName,
        phone = p.phone,
        treatments = item.treatments,
        channelGroup = item.channelGroup,
        dueDate = item.date.toString(),
        dueText = if (item.date == today) "今天" else "${item.date.monthValue}月${item.date.dayOfMonth}日",
        tooEarly = item.date.isAfter(today),
        sendable = !item.date.isAfter(today),
        overdueDays = if (item.status == "pending" && item.date.isBefore(today)) {
            today.toEpochDay().minus(item.date.toEpochDay()).toInt()
        } else {
            0
        },
        status = item.status,
        attempt = item.attempt,
        sentAt = item.sentAt,
        message = item.message,
        feedbackCode = item.feedbackCode,
        feedbackLabel = item.feedbackLabel,
        feedbackNote = item.feedbackNote,
        rejected = item.status == "rejected",
        rejectLabel = item.rejectLabel,
        rejectNote = item.rejectNote,
        rejectedBy = item.rejectedBy,
        rejectedAt = item.rejectedAt,
        draftSource = item.draftSource, draftPending = item.draftSource == "pending", riskTier = item.riskTier,
    )
}

private fun Exchange.detail(item: FollowupItem): HopuFollowupItemDetailDTO {
    val b = boardItem(item)
    val p = patientOf(item)
    val mine = state.followups.filter { it.patientId == p.id }
    return HopuFollowupItemDetailDTO(
        opportunity = if (item.opportunity) HopuFollowupValueOpportunityDTO(
            "o-${item.id}",
            "${item.projectName}方案",
            item.doctorName,
            listOf("费用"),
            "约复诊再谈方案",
        ) else null,
        itemId = b.itemId,
        patientId = b.patientId,
        patientName = b.patientName,
        projectName = b.projectName,
        typeName = b.typeName,
        round = b.round,
        visitDate = b.visitDate,
        doctorName = b.doctorName,
        treatments = b.treatments,
        channelGroup = b.channelGroup,
        tooEarly = b.tooEarly,
        dueText = b.dueText,
        sendable = b.sendable,
        overdueDays = b.overdueDays,
        status = b.status,
        attempt = b.attempt,
        sentAt = b.sentAt,
        message = b.message,
        feedbackLabel = b.feedbackLabel,
        feedbackNote = b.feedbackNote,
        rejected = b.rejected,
        rejectLabel = b.rejectLabel,
        rejectNote = b.rejectNote,
        rejectedBy = b.rejectedBy,
        rejectedAt = b.rejectedAt,
        phone = p.phone,
        channels = item.channels,
        feedbackCatalog = feedbackCatalog(item.channels),
        patientSummary = HopuFollowupPatientSummaryDTO(
            activePlans = mine.count { it.status == "pending" },
            totalPlans = mine.size,
            totalRounds = mine.size,
            contactedCount = mine.count { it.status == "done" },
        ),
        classKey = if (item.typeKey == "care") "care" else "",
        draftSource = item.draftSource,
        draftSourceLabel = if (item.draftSource == "ai") "AI 写稿" else "",
        draftPending = item.draftSource == "pending", riskTier = item.riskTier,
        draft = item.message.takeIf { it.isNotEmpty() }?.let { HopuFollowupCareDraftDTO(source = "ai", content = it) },
        recentContacts = recentContacts(item).take(3), recentContactsTotal = recentContacts(item).size,
        rejectReasons = rejectReasons.map { (c, l) -> HopuFollowupRejectReasonDTO(c, l) },
    )
}

private fun Exchange.recentContacts(item: FollowupItem) = state.followups
    .filter {
        it.patientId == item.patientId && it.id != item.id && (it.sentAt.isNotEmpty() || it.feedbackLabel.isNotEmpty())
    }
    .map {
        HopuFollowupRecentContactDTO(
            it.id,
            "wecom",
            it.sentAt,
            date = it.date.toString(),
            who = it.doctorName,
            text = it.message.take(30),
            result = it.feedbackLabel,
        )
    }

private fun Exchange.batchCandidates(date: String, type: String): Pair<List<FollowupItem>, List<FollowupItem>> {
    val pool = state.followups.filter {
        it.tenantId == me.tenantId && it.date.toString() == date && (type == "all" || it.typeKey == type) &&
            it.channels.first() == "wecom" && it.status == "pending" && it.sentAt.isEmpty()
    }
    return pool.partition { it.message.isNotBlank() && it.draftSource != "pending" }
}

internal val followupRoutes = listOf(
    Route("GET", "/api/v1/clinic/followups/board") {
        val date = query("date") ?: clinicToday().toString()
        val type = query("type") ?: "all"
        val channel = query("channel") ?: "all"
        val status = query("status") ?: "all"
        val keyword = query("keyword").orEmpty().trim()
        val day = state.followups.filter {
            it.tenantId == me.tenantId && it.date.toString() == date
        }.map { boardItem(it) }
        val ofType = day.filter { type == "all" || it.typeKey == type }
        val shown = ofType.filter { channel == "all" || (if (channel == "wecom") it.isWeCom else !it.isWeCom) }
            .filter {
                when (status) {
                    "all" -> true
                    "overdue" -> it.overdueDays > 0
                    "rejected" -> it.isRejected
                    else -> it.status == status
                }
            }
            .filter {
                keyword.isEmpty() || keyword in it.patientName || keyword in it.phoneTail || keyword in it.projectName
            }
        val (ready, _) = batchCandidates(date, type)
        val echoRows = state.followups.filter {
            it.tenantId == me.tenantId && it.sentAt.isNotEmpty() && it.echoAnswer.isEmpty() &&
                it.channelGroup == "wecom" && it.date.toString() < date
        }
            .map {
                HopuFollowupEchoRowDTO(
                    it.id,
                    it.patientId,
                    patientOf(it).name,
                    it.sentAt.take(10),
                    projectName = it.projectName,
                )
            }
        ok(HopuFollowupBoardDTO(
            date = date, type = type, typeName = followupTypes.firstOrNull { it.first == type }?.second ?: "回访计划",
            types = followupTypes.map { (k, n) -> HopuFollowupTaskTypeDTO(k, n, total = day.count { it.typeKey == k }) }
                .filter { it.total > 0 },
            counts = HopuFollowupBoardCountsDTO(
                ofType.size,
                ofType.count { it.status == "pending" },
                ofType.count { it.isDone },
                ofType.count { it.isRejected },
                ofType.count { it.overdueDays > 0 },
                ofType.count { it.isWeCom },
                ofType.count { !it.isWeCom },
                ready.size,
            ),
            echoCheck = HopuFollowupEchoCheckDTO(
                echoRows.size,
                "之前发的消息，患者回了吗？",
                "答一下，帮我们知道文案管不管用",
                echoAnswers.map { (a, l) -> HopuFollowupEchoAnswerDTO(a, l) },
                echoRows,
            ),
            total = shown.size, items = shown, keyword = keyword,
        ))
    },
    Route("GET", "/api/v1/clinic/followups/items/{id}") {
        val item = followup(params[0])
        // A draft being written is ready on the second look (the app polls while it is pending).
        if (item.draftSource == "pending" && ++item.draftPolls >= 2) {
            item.draftSource = "ai"
            item.message = followupDraftFor(item, patientOf(item).name)
        }
        ok(detail(item))
    },
    Route("POST", "/api/v1/clinic/followups/items/{id}/send") {
        val item = followup(params[0])
        val text = required("message", "先写好要发的话再发送")
        if (item.sentAt.isNotEmpty()) throw ApiError(409, "这一条已经建过群发任务了", "CONFLICT")
        item.message = text; item.sentAt = nowText()
        state.weComTasks += WeComTask("wt-${state.weComTasks.size + 1}", item.id, patientOf(item).name, text)
        ok(mapOf(
            "itemId" to item.id,
            "taskId" to state.weComTasks.last().id,
            "notice" to "已在企微建好发给${patientOf(item).name}的群发任务，去企微点一次发送",
        ))
    },
    Route("GET", "/api/v1/clinic/followups/items/{id}/recent-contacts") {
        val all = recentContacts(followup(params[0]))
        val offset = query("offset")?.toIntOrNull() ?: 0; val limit = query("limit")?.toIntOrNull() ?: 10
        ok(HopuFollowupRecentContactPageDTO(all.drop(offset).take(limit), all.size, offset + limit < all.size))
    },
    Route("GET", "/api/v1/clinic/followups/patients/{id}/records") {
        val p = state.patients.firstOrNull { it.id == params[0] && it.tenantId == me.tenantId }
            ?: throw ApiError(404, "患者不存在", "NOT_FOUND")
        val mine = state.followups.filter { it.patientId == p.id }
        ok(HopuFollowupPatientRecordsDTO(
            HopuFollowupRecordPatientDTO(p.id, p.name, phone = p.phone),
            HopuFollowupRecordSummaryDTO(
                mine.count { it.status == "done" },
                mine.count { it.status == "pending" },
                rejected = mine.count { it.status == "rejected" },
            ),
            mine.groupBy { it.projectName }.map { (project, rows) ->
                HopuFollowupRecordSectionDTO(
                    project,
                    "$project 回访",
                    "${rows.size} 次",
                    rows.first().date.minusDays(7).toString(),
                    rows = rows.map {
                        HopuFollowupRecordRowDTO(
                            it.id,
                            it.date.toString(),
                            "${it.date.monthValue}月${it.date.dayOfMonth}日",
                            "第 ${it.round} 次 · ${it.typeName}",
                            it.feedbackLabel.ifEmpty { it.message.take(24) },
                            it.status,
                            when (it.status) { "done" -> "已跟"; "rejected" -> "不该发"; else -> "待跟" },
                        )
                    },
                )
            },
        ))
    },
    Route("GET", "/api/v1/clinic/followups/items/{id}/visit-analysis") {
        val item = followup(params[0]); val p = patientOf(item)
        ok(HopuFollowupVisitAnalysisDTO(
            item.id, "o-${item.id}", "r-${item.id}", item.date.minusDays(7).toString(),
            HopuFollowupVisitAnalysisHeaderDTO(
                p.name,
                medicalRecordNo = p.medicalRecordNo.orEmpty(),
                project = item.projectName,
                doctor = item.doctorName,
                initialOrFollowup = if (item.round > 1) "复诊" else "初诊",
            ),
            listOf(HopuFollowupVisitAnalysisRowDTO("阶段", p.stage), HopuFollowupVisitAnalysisRowDTO("来源", p.source)),
            item.treatments.map { HopuFollowupVisitAnalysisRowDTO("治疗", it) },
            HopuFollowupVisitAnalysisReviewDTO(
                "done",
                "${p.name}${item.projectName}后第 ${item.round} 次回访，${if (item.opportunity) "对方案费用有顾虑，可约复诊再谈" else "恢复情况待确认"}",
            ),
        ))
    },
    Route("POST", "/api/v1/clinic/followups/items/{id}/feedback") {
        val item = followup(params[0])
        val code = required("code", "选一个反馈结果"); val channel = text("channel").orEmpty()
        val (group, option) = feedbackCatalog(item.channels)[channel].orEmpty()
            .flatMap { g -> g.options.map { g to it } }
            .firstOrNull { it.second.code == code }
            ?: throw ApiError(400, "没有这个反馈选项", "VALIDATION_ERROR")
        item.feedbackCode = code
        item.feedbackLabel = option.label
        item.feedbackNote = text("note").orEmpty()
        item.feedbackChannel = channel
        when (group.outcome) {
            "retry" -> if (item.attempt >= 3) item.status = "done" else {
                item.attempt += 1
                item.date = clinicToday().plusDays(2)
            }
            else -> item.status = "done"
        }
        val outcome = if (group.outcome == "retry" && item.status == "done") "exhausted" else group.outcome
        ok(HopuFollowupFeedbackResultDTO(
            item.id,
            outcome,
            item.attempt,
            item.date.toString(),
            contacted = group.outcome == "done",
        ))
    },
    Route("POST", "/api/v1/clinic/followups/items/{id}/reject") {
        val item = followup(params[0])
        val code = required("code", "选一个不该发的原因")
        val label = rejectReasons.firstOrNull { it.first == code }?.second
            ?: throw ApiError(400, "没有这个原因", "VALIDATION_ERROR")
        if (code == "other" && text("note").isNullOrBlank()) throw ApiError(400, "选了「其他原因」要写一句为什么", "VALIDATION_ERROR")
        item.status = "rejected"
        item.rejectCode = code
        item.rejectLabel = label
        item.rejectNote = text("note").orEmpty()
        item.rejectedBy = me.name
        item.rejectedAt = nowText()
        ok(HopuFollowupRejectResultDTO(item.id, code, label))
    },
    Route("POST", "/api/v1/clinic/followups/items/{id}/reopen") {
        val item = followup(params[0])
        if (item.status == "pending") throw ApiError(409, "这一条本来就开着", "CONFLICT")
        item.status = "pending"; item.feedbackCode = ""; item.feedbackLabel = ""; item.feedbackNote = ""
        item.rejectCode = ""; item.rejectLabel = ""; item.rejectNote = ""; item.rejectedBy = ""; item.rejectedAt = ""
        ok(HopuFollowupReopenResultDTO(item.id, item.status))
    },
    Route("POST", "/api/v1/clinic/followups/items/{id}/echo") {
        val item = followup(params[0])
        val answer = required("answer", "选一个回答")
        if (echoAnswers.none { it.first == answer }) throw ApiError(400, "没有这个回答", "VALIDATION_ERROR")
        item.echoAnswer = answer
        if (answer == "asked_doctor") item.internalReminderId = "ir-${item.id}"
        ok(HopuFollowupEchoResultDTO(item.id, answer, item.internalReminderId))
    },
    Route("GET", "/api/v1/clinic/followups/batch-candidates") {
        val (ready, skipped) = batchCandidates(query("date") ?: clinicToday().toString(), query("type") ?: "all")
        ok(HopuFollowupBatchCandidatesDTO(ready.size,
            ready.map {
                HopuFollowupBatchCandidateDTO(
                    it.id,
                    patientOf(it).name,
                    it.projectName,
                    it.round,
                    riskTier = it.riskTier,
                    riskReason = if (it.riskTier == "red") "治疗后有不适记录，发前细看" else "",
                )
            },
            skipped.map { HopuFollowupBatchSkipDTO(it.id, patientOf(it).name, "文案还没写好") }))
    },
    Route("POST", "/api/v1/clinic/followups/batch-send") {
        val ids = (body["itemIds"] as? kotlinx.serialization.json.JsonArray)
            .orEmpty()
            .map { (it as kotlinx.serialization.json.JsonPrimitive).content }
        if (ids.isEmpty()) throw ApiError(400, "至少选一条", "VALIDATION_ERROR")
        val details = ids.map { id ->
            val item = state.followups.firstOrNull { it.id == id && it.tenantId == me.tenantId }
            if (item == null || item.sentAt.isNotEmpty() || item.message.isBlank()) {
                HopuFollowupSendDetailDTO(id, item?.let { patientOf(it).name }.orEmpty(), "failed", "不能发")
            }
            else {
                item.sentAt = nowText()
                state.weComTasks += WeComTask(
                    "wt-${state.weComTasks.size + 1}",
                    item.id,
                    patientOf(item).name,
                    item.message,
                )
                HopuFollowupSendDetailDTO(id, patientOf(item).name, "queued", taskId = state.weComTasks.last().id)
            }
        }
        ok(HopuFollowupSendResultDTO(
            details.count { it.status == "queued" },
            details.count { it.status == "failed" },
            details,
        ))
    },
)
