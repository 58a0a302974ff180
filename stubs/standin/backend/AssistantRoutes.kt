// Stand-in for the clinic server's assistant 小普: each staff member's timeline (chat and notification cards),
// replies computed from the message and ClinicState, actions proposed for confirmation, voice streams and the
// timeline WebSocket that pushes new items.
package standin.backend

import com.lorvetec.workbench.android.api.HopuAssistantActionItemDTO
import com.lorvetec.workbench.android.api.HopuAssistantConfirmationDTO
import com.lorvetec.workbench.android.api.HopuAssistantConfirmationFieldDTO
import com.lorvetec.workbench.android.api.HopuAssistantMessageDTO
import com.lorvetec.workbench.android.api.HopuAssistantResultDTO
import com.lorvetec.workbench.android.api.HopuAssistantResultDataDTO
import com.lorvetec.workbench.android.api.HopuAssistantTimelineClearDTO
import com.lorvetec.workbench.android.api.HopuAssistantTimelineItemDTO
import com.lorvetec.workbench.android.api.HopuAssistantTimelinePageDTO
import com.lorvetec.workbench.android.api.HopuAssistantTimelineReadDTO
import com.lorvetec.workbench.android.api.HopuAssistantTimelineSummaryDTO
import com.lorvetec.workbench.android.api.HopuAssistantVoiceRecognitionDTO
import com.lorvetec.workbench.android.api.LorveTecJobDTO
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/** An action 小普 proposed; it runs only when the user confirms it. */
class AssistantAction(
    val id: String,
    val itemId: String,
    val patientId: String,
    val fromStage: String,
    val toStage: String,
    var status: String = "pending",
)

/** A hold-to-talk recording: its PCM chunks in order, then the recognised text. */
class AssistantVoiceStream(
    val id: String,
    val chunks: MutableList<ByteArray> = mutableListOf(),
    var status: String = "running",
    var text: String = "",
)

/** One staff member's timeline. Cursors count up from 1; clearing drops the items and bumps [deletedRevision]. */
class AssistantTimeline {
    val items = mutableListOf<HopuAssistantTimelineItemDTO>()
    var lastCursor = 0L
    var readThrough = 0L
    var deletedRevision = 0L
    val actions = mutableMapOf<String, AssistantAction>()
    val voiceStreams = mutableMapOf<String, AssistantVoiceStream>()
    val sockets = mutableListOf<WebSocket>()

    /** Adds an item at the next cursor and pushes it to the member's connected sockets. */
    fun add(item: HopuAssistantTimelineItemDTO): HopuAssistantTimelineItemDTO {
        val prev = lastCursor
        lastCursor += 1
        val stored = item.copy(id = item.id.ifEmpty { "ai-$lastCursor" }, cursor = lastCursor.toString())
        items += stored
        val event = buildJsonObject {
            put("type", "message_created"); put("cursor", stored.cursor); put("prevCursor", prev.toString())
            put("message", assistantJson.encodeToJsonElement(HopuAssistantTimelineItemDTO.serializer(), stored))
        }.toString()
        sockets.toList().forEach { it.send(event) }
        return stored
    }

    fun replace(id: String, change: (HopuAssistantTimelineItemDTO) -> HopuAssistantTimelineItemDTO) {
        val index = items.indexOfFirst { it.id == id }
        if (index >= 0) items[index] = change(items[index])
    }

    val hasUnread: Boolean get() =
        items.any { it.role != "user" && it.readAt == null && it.cursor.toLong() > readThrough }
}

private val assistantJson = Json { encodeDefaults = true; explicitNulls = false }

private fun now(): String = OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS).toString()

private fun Exchange.timeline(): AssistantTimeline = state.assistant.getOrPut(me.id) { AssistantTimeline() }

private fun Exchange.myPatients() = state.patients.filter { it.tenantId == me.tenantId }

/** A reply computed from the message: what 小普 says, and an action to confirm or a result card. */
private class AssistantAnswer(
    val reply: String,
    val status: String = "completed",
    val confirmation: HopuAssistantConfirmationDTO? = null,
    val result: HopuAssistantResultDTO? = null,
)

private val actionWords = listOf("改为", "改成", "调整", "推进", "移到", "设为", "转到")

private fun Exchange.answer(text: String, conversationId: String): AssistantAnswer {
    val tenant = state.tenant(me.tenantId)
    val patients = myPatients()
    val patient = patients.filter { text.contains(it.name) }.maxByOrNull { it.name.length }
    val stage = patientStages.filter { text.contains(it) }.maxByOrNull { text.lastIndexOf(it) }
    if (patient != null && stage != null && actionWords.any { text.contains(it) }) {
        if (patient.stage == stage) return AssistantAnswer(
            "${patient.name}已经在「$stage」阶段了，不需要调整。",
        )
        val timeline = timeline()
        val actionId = "act-${timeline.lastCursor + 2}"
        timeline.actions[actionId] = AssistantAction(actionId, "", patient.id, patient.stage, stage)
        return AssistantAnswer(
            "需要你确认：把${patient.name}从「${patient.stage}」调整为「$stage」。",
            status = "awaiting_confirmation",
            confirmation = HopuAssistantConfirmationDTO(
                actionID = actionId, action = "update_patient_stage", title = "调整患者阶段",
                summary = "${patient.name}（${patient.medicalRecordNo ?: "未建档"}）",
                fields = listOf(
                    HopuAssistantConfirmationFieldDTO("当前阶段", patient.stage),
                    HopuAssistantConfirmationFieldDTO("调整为", stage),
                ),
                confirmButtonTitle = "确认调整",
            ),
        )
    }
    if (patient != null) {
        val days = ChronoUnit.DAYS.between(patient.stageEnteredAt, clinicToday())
        return AssistantAnswer(
            "${patient.name}目前在「${patient.stage}」阶段（已 $days 天），来源${patient.source}，" +
                (patient.medicalRecordNo?.let { "病历号 $it。" } ?: "还未建档。"),
            result = HopuAssistantResultDTO(
                title = patient.name, summary = "${patient.stage} · ${patient.source}",
                data = HopuAssistantResultDataDTO(
                    HopuAssistantResultDataDTO.PatientRef(patient.id, name = patient.name),
                ),
            ),
        )
    }
    val colleague = state.staff.filter { it.tenantId == me.tenantId && text.contains(it.name) }
        .maxByOrNull { it.name.length }
    if (colleague != null) {
        return AssistantAnswer(
            "${colleague.name}是${tenant.name}的${colleague.role}，手机号 ${colleague.phone}，" +
                if (colleague.active) "账号在用。" else "账号已停用。",
        )
    }
    if (listOf("门诊", "诊所", "本店", tenant.name).any { text.contains(it) }) {
        val team = state.staff.filter { it.tenantId == me.tenantId && it.active }
        val byStage = patientStages.mapNotNull { s ->
            patients.count { it.stage == s }.takeIf { it > 0 }?.let { "$s $it 位" }
        }
        return AssistantAnswer(
            "${tenant.name}有 ${team.size} 位在职同事（" +
                team.groupBy { it.role }.entries.joinToString("、") { "${it.key} ${it.value.size}" } +
                "），${patients.size} 位患者：" + byStage.joinToString("，") + "。",
        )
    }
    if (listOf("帮我", "请你", "帮忙").any { text.contains(it) }) {
        return AssistantAnswer(
            "你想让我为哪位患者做什么？例如：把${patients.firstOrNull()?.name ?: "患者"}的阶段改为「到院接诊」。",
            status = "collecting",
        )
    }
    return AssistantAnswer(
        "我能回答门诊、同事和患者的情况，也能帮你调整患者阶段。关于「$text」，可以说得具体些，比如带上患者或同事的名字。",
    )
}

/** The user's line and 小普's answer go into the timeline; the reply names both items. */
private fun Exchange.post(
    userText: String?,
    conversationId: String,
    answer: AssistantAnswer,
    actionOf: AssistantAction? = null,
): MockResponse {
    val timeline = timeline()
    val user = userText?.let {
        timeline.add(
            HopuAssistantTimelineItemDTO(
                "",
                "chat",
                role = "user",
                content = it,
                conversationId = conversationId,
                readAt = now(),
                cursor = "",
                createdAt = now(),
            ),
        )
    }
    val payload = HopuAssistantMessageDTO(
        conversationID = conversationId,
        status = answer.status,
        reply = answer.reply,
        confirmation = answer.confirmation,
        result = answer.result,
    )
    val actionId = answer.confirmation?.actionID
    val assistant = timeline.add(
        HopuAssistantTimelineItemDTO(
            "",
            "chat",
            role = "assistant",
            content = answer.reply,
            messagePayload = payload,
            conversationId = conversationId,
            actionId = actionId,
            actionStatus = actionId?.let { "pending" },
            requestMessageId = user?.id,
            cursor = "",
            createdAt = now(),
        ),
    )
    actionId?.let { id ->
        timeline.actions[id]?.let {
            timeline.actions[id] = AssistantAction(id, assistant.id, it.patientId, it.fromStage, it.toStage)
        }
    }
    timeline.readThrough = assistant.cursor.toLong()
    return ok(
        payload.copy(
            id = assistant.id, content = answer.reply, userMessageId = user?.id, userCursor = user?.cursor,
            assistantMessageId = assistant.id, assistantCursor = assistant.cursor, createdAt = assistant.createdAt,
        ),
    )
}

private fun Exchange.resolve(approved: Boolean): MockResponse {
    val timeline = timeline()
    val action = timeline.actions[params[0]] ?: throw ApiError(404, "这项操作不存在或已被清除", "NOT_FOUND")
    if (action.status != "pending") throw ApiError(
        409,
        if (action.status == "confirmed") "这项操作已经确认过了" else "这项操作已经取消了",
        "ACTION_RESOLVED",
    )
    val patient = state.patients.firstOrNull { it.id == action.patientId }
        ?: throw ApiError(404, "患者不存在", "NOT_FOUND")
    action.status = if (approved) "confirmed" else "cancelled"
    timeline.replace(action.itemId) { it.copy(actionStatus = action.status) }
    val conversationId = text("conversation_id") ?: "conv-${me.id}"
    if (!approved) return post(
        null,
        conversationId,
        AssistantAnswer("好的，已取消。${patient.name}仍在「${patient.stage}」阶段。"),
    )
    patient.stage = action.toStage
    patient.stageEnteredAt = clinicToday()
    return post(
        null, conversationId,
        AssistantAnswer(
            "已把${patient.name}调整为「${action.toStage}」阶段。",
            result = HopuAssistantResultDTO(
                title = "已完成", summary = "患者阶段已更新",
                completedItems = listOf(
                    HopuAssistantActionItemDTO(
                        title = "${patient.name}：${action.fromStage} → ${action.toStage}",
                        patientID = patient.id,
                        status = "done",
                    ),
                ),
                data = HopuAssistantResultDataDTO(
                    HopuAssistantResultDataDTO.PatientRef(patient.id, name = patient.name),
                ),
            ),
        ),
    )
}

private fun voiceDto(stream: AssistantVoiceStream) = HopuAssistantVoiceRecognitionDTO(
    LorveTecJobDTO(stream.id, stream.status, if (stream.status == "succeeded") 100 else 0),
    stream.text,
)

/**
 * The stand-in can't recognise speech: it "hears" 16-bit PCM as loud enough or not. Silence gives no
 * text (the app says it did not catch that); sound gives a line naming the clinic and the length,
 * which 小普 then answers with the clinic's figures.
 */
private fun Exchange.recognise(stream: AssistantVoiceStream) {
    val pcm = stream.chunks.fold(ByteArray(0)) { all, chunk -> all + chunk }
    var loud = 0
    for (i in 0 until pcm.size - 1 step 2)
        if (abs((pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)) > 500) loud++
    val seconds = (pcm.size / 32_000.0)
    stream.text = if (loud < 160) "" else "门诊今天的情况怎么样（语音 %.1f 秒）".format(seconds)
    stream.status = "succeeded"
}

private fun Exchange.voiceStream(): AssistantVoiceStream =
    timeline().voiceStreams[params[0]] ?: throw ApiError(404, "语音会话不存在", "NOT_FOUND")

internal val assistantRoutes = listOf(
    Route("GET", "/api/v1/assistant/timeline") {
        val timeline = timeline()
        val limit = query("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val before = query("before")?.toLongOrNull()
        val after = query("after")?.toLongOrNull()
        val all = timeline.items
        val page = when {
            before != null -> all.filter { it.cursor.toLong() < before }.takeLast(limit)
            after != null -> all.filter { it.cursor.toLong() > after }.take(limit)
            else -> all.takeLast(limit)
        }
        val first = page.firstOrNull()?.cursor?.toLong()
        val last = page.lastOrNull()?.cursor?.toLong()
        ok(
            HopuAssistantTimelinePageDTO(
                enabled = true, items = page, readThroughCursor = (last ?: after ?: timeline.lastCursor).toString(),
                olderCursor = first?.toString() ?: before?.toString(),
                newerCursor = if (after != null) last?.toString() else timeline.lastCursor.toString(),
                hasMoreOlder = first != null && all.any { it.cursor.toLong() < first },
                hasMoreNewer = last != null && all.any { it.cursor.toLong() > last },
                deletedRevision = timeline.deletedRevision,
            ),
        )
    },
    Route("GET", "/api/v1/assistant/timeline/summary") {
        val timeline = timeline()
        ok(
            HopuAssistantTimelineSummaryDTO(
                true,
                timeline.hasUnread,
                timeline.lastCursor.toString(),
                timeline.deletedRevision,
            ),
        )
    },
    Route("POST", "/api/v1/assistant/timeline/read") {
        val timeline = timeline()
        val through = text("readThrough")?.toLongOrNull()
        val ids = (body["ids"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
        var updated = 0
        timeline.items.toList().forEach { item ->
            if (item.readAt == null && (item.id in ids || (through != null && item.cursor.toLong() <= through))) {
                timeline.replace(item.id) { it.copy(readAt = now()) }; updated++
            }
        }
        if (through != null) timeline.readThrough = maxOf(timeline.readThrough, minOf(through, timeline.lastCursor))
        ok(HopuAssistantTimelineReadDTO(updated, timeline.readThrough.toString(), timeline.hasUnread))
    },
    Route("POST", "/api/v1/assistant/timeline/clear") {
        val timeline = timeline()
        timeline.items.clear(); timeline.actions.clear()
        timeline.deletedRevision += 1
        timeline.readThrough = timeline.lastCursor
        ok(HopuAssistantTimelineClearDTO(timeline.lastCursor.toString(), now()))
    },
    Route("POST", "/api/v1/assistant/messages") {
        val text = required("text", "请输入要问小普的内容").trim()
        val conversationId = text("conversation_id") ?: "conv-${me.id}-${timeline().lastCursor + 1}"
        post(text, conversationId, answer(text, conversationId))
    },
    Route("POST", "/api/v1/assistant/actions/{id}/confirm") { resolve(approved = true) },
    Route("POST", "/api/v1/assistant/actions/{id}/cancel") { resolve(approved = false) },
    Route("POST", "/api/v1/assistant/voice-recognitions/streams") {
        val timeline = timeline()
        val stream = AssistantVoiceStream("vs-${timeline.voiceStreams.size + 1}")
            .also { timeline.voiceStreams[it.id] = it }
        ok(voiceDto(stream))
    },
    Route("POST", "/api/v1/assistant/voice-recognitions/streams/{id}/chunks") {
        val stream = voiceStream()
        if (stream.status != "running") throw ApiError(409, "语音会话已结束", "STREAM_CLOSED")
        if (query("index")?.toIntOrNull() != stream.chunks.size)
            throw ApiError(400, "语音分片顺序不对", "CHUNK_ORDER")
        stream.chunks += request.body.readByteArray()
        ok(voiceDto(stream))
    },
    Route("POST", "/api/v1/assistant/voice-recognitions/streams/{id}/finish") {
        val stream = voiceStream()
        if (stream.status == "running") recognise(stream)
        ok(voiceDto(stream))
    },
    Route("DELETE", "/api/v1/assistant/voice-recognitions/streams/{id}") {
        val stream = voiceStream()
        stream.status = "cancelled"; stream.chunks.clear()
        ok(voiceDto(stream))
    },
    Route("GET", "/api/v1/assistant/voice-recognitions/{id}") { ok(voiceDto(voiceStream())) },
    // The live timeline: "connected" on open, then "message_created" for each new item (AssistantTimeline.add).
    Route("GET", "/api/v1/assistant/ws") {
        val timeline = timeline()
        val st = state
        MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(st) {
                    timeline.sockets += webSocket
                    webSocket.send(buildJsonObject {
                        put("type", "connected"); put("latestCursor", timeline.lastCursor.toString())
                        put("deletedRevision", timeline.deletedRevision); put("hasUnread", timeline.hasUnread)
                    }.toString())
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                if ("ping" in text) webSocket.send("{\"type\":\"pong\"}")
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) =
                webSocket.close(1000, null).let { }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(st) {
                timeline.sockets -= webSocket
                Unit
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(st) {
                timeline.sockets -= webSocket
                Unit
            }
        })
    },
)

/**
 * 王院长 (s-1) starts with twelve earlier questions and answers (more than one page) and three unread
 * cards: today's patient brief (expandable, entries open the patient), a task due soon (opens the task)
 * and a panoramic picker reminder (opens the picker of 刘洋's visit flow vf-3, VisitRoutes.kt).
 */
internal fun ClinicState.seedAssistant() {
    val timeline = assistant.getOrPut("s-1") { AssistantTimeline() }
    val start = OffsetDateTime.now(ZoneOffset.ofHours(8)).minusDays(13).truncatedTo(ChronoUnit.MINUTES)
    for (week in 1..12) {
        val at = start.plusDays(week.toLong()).toString()
        timeline.add(
            HopuAssistantTimelineItemDTO(
                "",
                "chat",
                role = "user",
                content = "第${week}周的跟进情况怎么样？",
                conversationId = "conv-seed",
                readAt = at,
                cursor = "",
                createdAt = at,
            ),
        )
        val reply = "第${week}周共跟进 ${week + 3} 位患者，其中 ${week % 4 + 1} 位已预约复诊。"
        timeline.add(
            HopuAssistantTimelineItemDTO(
                "",
                "chat",
                role = "assistant",
                content = reply,
                messagePayload = HopuAssistantMessageDTO(
                    conversationID = "conv-seed",
                    status = "completed",
                    reply = reply,
                ),
                conversationId = "conv-seed",
                readAt = at,
                cursor = "",
                createdAt = at,
            ),
        )
    }
    timeline.readThrough = timeline.lastCursor
    val today = now()
    fun card(type: String, title: String, body: String, payload: JsonObject) =
        timeline.add(
            HopuAssistantTimelineItemDTO(
                "",
                "notification",
                notificationType = type,
                title = title,
                body = body,
                cardPayload = payload,
                cursor = "",
                createdAt = today,
            ),
        )
    val brief = patients.filter { it.tenantId == "t-1" && it.stage in setOf("到院接诊", "未成交跟进") }
    card("m9_daily_patient_brief", "今日患者简报", "今天有 ${brief.size} 位患者到店", buildJsonObject {
        put("businessDate", clinicToday().toString()); put("recipientRole", "consult"); put("aiStatus", "generated")
        put("patients", JsonArray(brief.mapIndexed { i, p ->
            buildJsonObject {
                put("patientId", p.id); put("patientName", p.name)
                p.medicalRecordNo?.let { put("medicalRecordNo", it) }
                put("initialOrFollowup", if (i == 0) "初诊" else "复诊"); put("appointmentTime", "${10 + i}:00")
                put("source", p.source)
                put("mainNeed", if (i == 0) "种植牙咨询" else "正畸复查"); put("aiAdvice", "先确认${p.name}上次的顾虑，再讲方案。")
            }
        }))
    })
    val task = patients.first { it.tenantId == "t-1" && it.stage == "成交排期" }
    card("m1_task_due_soon", "任务快到时间了", "种植复诊提醒即将到期", buildJsonObject {
        put("action", "open_task"); put("taskId", "task-10"); put("tenantId", "t-1"); put("taskTitle", "种植复诊提醒")
        put("patientName", task.name); task.medicalRecordNo?.let { put("medicalRecordNo", it) }
        put("remainingMinutes", 25)
    })
    card("m11_pano_picker_ready", "全景片已同步，请选片", "刘洋的全景片已经同步，可以去选片了。", buildJsonObject {
        put("action", "open_picker"); put("flowId", "vf-3"); put("patientName", task.name)
    })
}
