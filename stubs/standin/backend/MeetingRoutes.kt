// Stand-in for the clinic server's meeting-task recordings (语音开会): the history, one meeting with its
// transcript and task drafts, rematching it to another appointment date, distributing its drafts as tasks,
// deleting a draft or the meeting. A meeting is an upload session of kind "meeting" (UploadRoutes.kt); two
// seconds after its upload completes, its "transcription" is computed from the visit flows of its
// appointment date: a line and a task draft for each open flow's current step, and one remark that no
// patient matches.
package standin.backend

import com.lorvetec.workbench.android.api.HopuMeetingTaskDistributeResultDTO
import com.lorvetec.workbench.android.api.HopuMeetingTaskDraftDTO
import com.lorvetec.workbench.android.api.HopuMeetingTaskErrorDTO
import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingListResponse
import com.lorvetec.workbench.android.api.HopuTranscriptSegmentDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowTaskDTO
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray

/** A task draft of a meeting; [matchStatus] is matched or needs_review. */
class MeetingDraft(
    val id: String,
    var flowId: String?,
    var patientId: String?,
    var patientName: String?,
    var nodeKey: String?,
    var nodeName: String?,
    var ownerUserId: String?,
    var ownerName: String?,
    val taskName: String,
    val sourceExcerpt: String,
    var matchStatus: String,
    var errorReason: String?,
)

/** What the server keeps beside a meeting's upload session: its date, transcript, drafts and created tasks. */
class MeetingNotes(var appointmentDate: String, var readyAtMillis: Long) {
    var transcribed = false
    val transcript = mutableListOf<HopuTranscriptSegmentDTO>()
    val drafts = mutableListOf<MeetingDraft>()
    val createdTasks = mutableListOf<HopuVisitFlowTaskDTO>()
    var distributedAt: String? = null
}

/** ClinicState.meetings. */
class MeetingBook {
    val notes = mutableMapOf<String, MeetingNotes>()
    var nextId = 1
}

private const val TRANSCRIBE_MILLIS = 2_000L

/** The line a meeting says about a flow, and its draft: the flow's current step, for the step's owner. */
private fun ClinicState.transcribe(meetingId: String, notes: MeetingNotes, tenantId: String) {
    val date = runCatching { LocalDate.parse(notes.appointmentDate) }.getOrNull()
    val flows = visits.flows.filter {
        it.tenantId == tenantId && it.appointmentDate == date && it.status == "in_progress"
    }.sortedBy { it.appointmentTime }
    notes.transcript.clear()
    notes.drafts.removeAll { it.matchStatus != "confirmed" }
    var second = 0
    fun say(speaker: String, text: String) {
        notes.transcript += HopuTranscriptSegmentDTO(
            "$meetingId-s${notes.transcript.size + 1}",
            speaker = speaker,
            text = text,
            startSeconds = second,
            endSeconds = second + 12,
        )
        second += 15
    }
    say("主持人", "我们过一下${notes.appointmentDate}的患者。")
    flows.forEach { flow ->
        val node = flow.nodes.firstOrNull { it.status == "in_progress" || it.status == "pending" } ?: return@forEach
        val owner = staff.firstOrNull { it.id == node.ownerId }
        val line = "${flow.patientName}${flow.project}，下一步${node.name}，请${owner?.name ?: node.ownerRole}跟进。"
        say("主持人", line)
        notes.drafts += MeetingDraft(
            "md-${meetings.nextId++}",
            flow.id,
            flow.patientId,
            flow.patientName,
            node.key,
            node.name,
            owner?.id,
            owner?.name,
            "跟进${flow.patientName}的${node.name}", line, "matched", null,
        )
    }
    val remark = "另外，明早提前准备好消毒器械。"
    say("护士长", remark)
    notes.drafts += MeetingDraft(
        "md-${meetings.nextId++}",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        "准备消毒器械",
        remark,
        "needs_review",
        "未匹配到患者",
    )
    notes.transcribed = true
}

/** A completed upload is transcribed [TRANSCRIBE_MILLIS] after the server first sees it. */
private fun ClinicState.notesOf(session: UploadSession): MeetingNotes {
    val notes = meetings.notes.getOrPut(session.id) {
        MeetingNotes(session.appointmentDate, System.currentTimeMillis() + TRANSCRIBE_MILLIS)
    }
    if (session.status == "transcribing" && System.currentTimeMillis() >= notes.readyAtMillis) {
        transcribe(session.id, notes, session.tenantId)
        session.status = "pending_review"
    }
    return notes
}

private fun ClinicState.meetingDto(
    session: UploadSession,
    withTranscript: Boolean = true,
): HopuMeetingTaskRecordingDTO {
    val notes = notesOf(session)
    return HopuMeetingTaskRecordingDTO(
        id = session.id, appointmentDate = notes.appointmentDate, status = session.status,
        transcriptText = notes.transcript.joinToString("\n") { "${it.speaker}：${it.text}" }.ifBlank { null },
        totalDurationSeconds = session.totalDurationSeconds.takeIf { session.stoppedAt != null },
        durationSeconds = session.totalDurationSeconds,
        startedAt = session.startedAt,
        stoppedAt = session.stoppedAt,
        createdAt = session.startedAt,
        distributedAt = notes.distributedAt,
        transcriptTotalCount = notes.transcript.size, transcriptHasMore = false,
        summary = if (notes.transcribed) "${notes.drafts.size} 条任务草稿，已生成 ${notes.createdTasks.size} 条任务" else null,
        createdTasks = notes.createdTasks.toList(),
        transcript = if (withTranscript) notes.transcript.toList() else emptyList(),
        drafts = notes.drafts.map { d ->
            HopuMeetingTaskDraftDTO(
                id = d.id,
                meetingRecordingId = session.id,
                patientId = d.patientId,
                flowId = d.flowId,
                nodeKey = d.nodeKey,
                nodeName = d.nodeName,
                patientName = d.patientName,
                taskName = d.taskName,
                ownerUserId = d.ownerUserId,
                ownerName = d.ownerName,
                sourceExcerpt = d.sourceExcerpt, matchStatus = d.matchStatus, errorReason = d.errorReason,
            )
        },
    )
}

private fun Exchange.meeting(): UploadSession =
    state.uploads.sessions.firstOrNull { it.id == params[0] && it.kind == "meeting" && it.tenantId == me.tenantId }
        ?: throw ApiError(404, "会议记录不存在", "MEETING_NOT_FOUND")

private fun JsonObject.field(vararg names: String): String? =
    names.firstNotNullOfOrNull { (this[it] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank) }

/** Seeds clinic t-1 with this morning's meeting, transcribed and waiting for its drafts to be confirmed. */
internal fun ClinicState.seedMeetings() {
    val admin = staff.first { it.phone == "13800000001" && it.tenantId == "t-1" }
    val today = LocalDate.now()
    val session = UploadSession(
        "mt-s1",
        "seed-meeting-1",
        "t-1",
        admin.name,
        "meeting",
        null,
        "",
        "会议",
        "${today}T08:00:00",
        today.toString(),
    )
    session.status = "transcribing"
    session.totalDurationSeconds = 905
    session.stoppedAt = "${today}T08:15:05"
    uploads.sessions += session
    meetings.notes[session.id] = MeetingNotes(today.toString(), 0)
    notesOf(session)
}

internal val meetingRoutes = listOf(
    // Newest first; a page of [limit] rows from [offset].
    Route("GET", "/api/v1/clinic/meeting-task-recordings") {
        val limit = query("limit")?.toIntOrNull() ?: 20
        val offset = query("offset")?.toIntOrNull() ?: 0
        val all = state.uploads.sessions.filter {
            it.kind == "meeting" && it.tenantId == me.tenantId && it.status != "recording"
        }.sortedByDescending { it.startedAt }
        ok(
            HopuMeetingTaskRecordingListResponse(
                all.drop(offset).take(limit).map { state.meetingDto(it, withTranscript = false) },
                all.size,
                limit,
                offset,
            ),
        )
    },
    Route("GET", "/api/v1/clinic/meeting-task-recordings/{id}") { ok(state.meetingDto(meeting())) },
    Route("DELETE", "/api/v1/clinic/meeting-task-recordings/{id}") {
        val session = meeting()
        state.uploads.sessions.remove(session)
        state.meetings.notes.remove(session.id)
        ok(mapOf("id" to session.id, "deleted" to "true"))
    },
    Route("DELETE", "/api/v1/clinic/meeting-task-recordings/{id}/drafts/{draftId}") {
        val session = meeting()
        val notes = state.notesOf(session)
        if (!notes.drafts.removeIf { it.id == params[1] }) throw ApiError(404, "任务草稿不存在", "DRAFT_NOT_FOUND")
        ok(state.meetingDto(session))
    },
    // The drafts are computed again from the flows of the new date.
    Route("POST", "/api/v1/clinic/meeting-task-recordings/{id}/rematch") {
        val session = meeting()
        val date = required("appointment_date", "请选择关联日期")
        val notes = state.notesOf(session)
        if (!notes.transcribed) throw ApiError(409, "会议处理中或暂无转写时暂不可重新匹配", "MEETING_NOT_READY")
        notes.appointmentDate = date
        state.transcribe(session.id, notes, session.tenantId)
        if (session.status == "distributed" && notes.drafts.isNotEmpty()) session.status = "pending_review"
        ok(state.meetingDto(session))
    },
    // Each draft becomes a task for its owner, on its flow; a draft without a flow or a task name is refused.
    Route("POST", "/api/v1/clinic/meeting-task-recordings/{id}/distribute") {
        val session = meeting()
        val notes = state.notesOf(session)
        val drafts = body["drafts"]?.jsonArray?.map { it as JsonObject }.orEmpty()
        if (drafts.isEmpty()) throw ApiError(400, "没有可分派的任务草稿", "VALIDATION_ERROR")
        val created = mutableListOf<HopuVisitFlowTaskDTO>()
        val errors = mutableListOf<HopuMeetingTaskErrorDTO>()
        drafts.forEach { d ->
            val draftId = d.field("draft_id", "id")
            val flow = d.field("flow_id", "flowId")
                ?.let { id -> state.visits.flows.firstOrNull { it.id == id && it.tenantId == me.tenantId } }
            val taskName = d.field("task_name", "taskName")
            val owner = d.field("ownerUserId")?.let { id -> state.staff.firstOrNull { it.id == id } }
            if (flow == null || taskName == null) {
                errors += HopuMeetingTaskErrorDTO(
                    draftId,
                    if (flow == null) "「${taskName ?: "任务"}」未匹配到就诊流程" else "任务名称不能为空",
                    field = if (flow == null) "flow_id" else "task_name",
                )
                return@forEach
            }
            val task = TaskRecord(
                "task-mt-${state.meetings.nextId++}",
                me.tenantId,
                taskName,
                "meeting_task",
                "follow_up",
                "pending",
                owner?.id,
                flow.patientName,
                null,
                visitFlowId = flow.id,
                due = flow.appointmentDate,
                createdSource = "meeting",
                evidence = d.field("sourceExcerpt"),
            )
            state.tasks += task
            created += HopuVisitFlowTaskDTO(
                taskName,
                taskName,
                flow.patientName,
                owner?.name,
                flow.appointmentDate.toString(),
                d.field("nodeName"),
            )
            notes.drafts.removeAll { it.id == draftId || it.id == d.field("draftId") }
        }
        notes.createdTasks += created
        if (created.isNotEmpty()) notes.distributedAt = clinicNow().toString()
        if (notes.drafts.isEmpty()) session.status = "distributed"
        ok(HopuMeetingTaskDistributeResultDTO(session.id, session.status, created, errors, created = created.size))
    },
)
