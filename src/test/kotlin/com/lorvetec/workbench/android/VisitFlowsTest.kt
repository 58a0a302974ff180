/*
 * Drives the Visits screen end to end under Robolectric through an AppDriver: it clicks by test
 * tag, waits on rendered texts, and checks results both on screen and in backend state read
 * through app.state. Each test begins with open(), which signs in and switches to the Visits tab,
 * and waits until the day's metrics and a seeded patient appear; close() ends each test. Helpers
 * look up flows and staff by name in that state on every call, so tags carry ids resolved at run
 * time; only seeded keys such as meeting mt-s1 and flow vf-3 are written out. The tests cover list
 * filters, paging and refresh, external appointment sync, node and consultation actions, cancel,
 * restart and delete, panoramic X-ray sync, and the meeting recording, rematch, distribution and
 * deletion flows.
 */
package com.lorvetec.workbench.android

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.StaffMember
import standin.backend.VisitFlowRecord
import standin.backend.newVisitFlow

@RunWith(RobolectricTestRunner::class)
class VisitFlowsTest {
    /**
     * The driver's host gets a fixed height, so the paging test has to scroll the list to its end
     * rather than rely on every row being laid out.
     */
    private val app = AppDriver(screenHeightPx = 2400)
    /**
     * Read once per test; the seeded flows and meeting are compared against this date, and
     * pickDate uses its month.
     */
    private val today = LocalDate.now()

    /**
     * Reads the state on each call, so it reflects changes made by the UI; first throws if no flow
     * has the name and picks the earliest match when names repeat.
     */
    private fun flowOf(name: String): VisitFlowRecord = app.state { visits.flows.first { it.patientName == name } }
    /**
     * Restricted to tenant t-1, the tenant the added flows use; throws if no staff member in it
     * has the name.
     */
    private fun staffId(name: String) = app.state { staff.first { it.name == name && it.tenantId == "t-1" }.id }
    /**
     * Joins the metric's Text parts, e.g. "5"; null while the tag or its text is absent, so the
     * waitUntil comparisons that use it keep polling instead of failing.
     */
    private fun count(key: String) =
        app.host.nodeWithTag("visitFlow.metric.$key.count")
            ?.config?.getOrNull(SemanticsProperties.Text)
            ?.joinToString("") { it.text }

    /** The detail page's back button (its icon says 返回). */
    private fun back() {
        // Depth-first: returns the node itself when its content description contains the back
        // label, otherwise the first match found among its children in order.
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("返回") == true) n
            else n.children.firstNotNullOfOrNull(::find)
        // The detail page must be open, or the !! throws.
        var cur: SemanticsNode? = find(app.host.nodeWithTag("visitFlow.detail")!!)
        // The icon node may not be clickable itself, so the walk climbs to the nearest ancestor
        // that has an OnClick action.
        while (cur != null && cur.config.getOrNull(SemanticsActions.OnClick) == null) cur = cur.parent
        // Throws if no clickable ancestor was found; the action runs on the UI thread.
        app.host.onUi { cur!!.config[SemanticsActions.OnClick].action!!() }
        // Waiting for the detail to close stops a following openFlow from matching the previous
        // page's texts.
        app.waitUntil("the detail closed") { app.host.nodeWithTag("visitFlow.detail") == null }
    }

    @Before
    fun open() {
        app.signIn("13800000001", "Admin1234")
        app.click("root.menu.button")
        app.click("drawer.tab.Visits")
        // Both waits are needed: the metric proves the tab rendered, and the seeded patient's name
        // proves the day's list loaded.
        app.waitForTag("visitFlow.metric.total")
        app.waitForText("李明")
    }

    @After
    fun close() = app.close()

    private fun openFlow(name: String) {
        app.click("visitFlow.row.${flowOf(name).id}")
        // The detail title is the patient's name followed by the flow label, so this confirms the
        // right flow opened.
        app.waitForText("$name · 就诊流程")
    }

    @Test
    fun browsesTheDaysFlowsByStatusWithCountsPagingAndRefreshOnResume() {
        // The seeded day has five flows: three in progress, one completed and one cancelled.
        app.waitUntil("the day's counts") {
            count("total") == "5" &&
                count("in_progress") == "3" &&
                count("completed") == "1" &&
                count("cancelled") == "1"
        }
        app.click("visitFlow.metric.cancelled")
        app.waitUntil("only the cancelled flow") { "陈静" in app.host.texts() && "李明" !in app.host.texts() }
        // Tomorrow has no cancelled flow: the filter's own empty text.
        app.click("visitFlow.date.next")
        app.waitForText("当前日期暂无已取消的就诊流程")
        // With the total filter, tomorrow's only seeded flow shows.
        app.click("visitFlow.metric.total")
        app.waitForText("周强")
        app.click("visitFlow.date.previous")
        // Back on today, the in-progress filter shows the three running flows and hides the
        // completed one.
        app.click("visitFlow.metric.in_progress")
        app.waitUntil("the three flows in progress") {
            listOf("李明", "王芳", "刘洋").all { it in app.host.texts() } && "赵磊" !in app.host.texts()
        }

        // Eleven more flows in progress make a second page.
        app.state {
            // Adds eleven flows for today: names 患者1 to 患者11, phones from the zero-padded index (i
            // = 0 gives 13800000000) and times 11:00 to 11:10.
            repeat(11) { i ->
                newVisitFlow("t-1", "患者${i + 1}", "1380000%04d".format(i), today, "11:%02d".format(i), "复查", "陈医生")
            }
        }
        // Backgrounding and reopening with an empty Intent makes the screen reload, which picks up
        // the flows added outside the UI: 3 + 11 = 14 in progress.
        app.background()
        app.open(Intent())
        app.waitUntil("the list reloaded on resume") { count("in_progress") == "14" && "患者1" in app.host.texts() }
        // Scrolled to its end, as a swipe would, the list loads the rest.
        app.waitUntil("the second page loaded as the list reaches its end") {
            // The first node exposing ScrollToIndex is taken as the list; scrolling repeats on
            // each poll because the row count grows as pages load.
            app.host.allNodes().firstOrNull {
                it.config.getOrNull(SemanticsActions.ScrollToIndex) != null
            }?.let { list ->
                val rows = list.config.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount ?: 0
                // Scrolls to the last row, rows - 1; nothing happens while the list reports no
                // rows.
                if (rows > 0) app.host.onUi { list.config[SemanticsActions.ScrollToIndex].action?.invoke(rows - 1) }
            }
            "患者11" in app.host.texts() && "共 14 个流程" in app.host.texts()
        }
    }

    @Test
    fun syncsTodaysAppointmentsFromTheExternalSystem() {
        app.click("visitFlow.sync.button")
        // Opens the sync menu, then the today option, which brings up the external sync sheet.
        app.click("visitFlow.sync.today.button")
        app.waitForTag("visitFlow.externalSync.sheet")
        // The summary counts two new appointments and no updates.
        app.waitForText("新增 2 · 更新 0")
        // A row whose doctor has no matching staff member is still listed, with the unmatched
        // marker.
        assertTrue(app.host.texts().any { it.contains("黄医生") && it.contains("尚未匹配") })
        assertFalse(
            "a row whose doctor is unknown can't be picked",
            app.isEnabled("visitFlow.externalSync.check.eky-3"),
        )
        // Nothing chosen: the import asks for a row.
        app.click("visitFlow.externalSync.selectAll.button")
        app.waitForText("全选可导入名单")
        // Confirming with nothing selected shows the ask-for-a-row message instead of importing.
        app.click("visitFlow.externalSync.confirm")
        app.waitForText("请至少选择一条预约")
        // Only eky-1 is chosen, so the result counts one new appointment.
        app.click("visitFlow.externalSync.check.eky-1")
        app.click("visitFlow.externalSync.confirm")
        app.waitForText("已同步今天预约：新增 1 · 更新 0")
        app.click("visitFlow.externalSync.result.ok")
        app.waitForText("孙丽")
        // The imported flow keeps the external appointment key it came from.
        assertEquals("eky-1", flowOf("孙丽").sourceAppointmentKey)
        // The other new row was not chosen and so was not imported.
        assertTrue(app.state { visits.flows.none { it.patientName == "钱多多" } })
    }

    @Test
    fun completesANodeThroughTheConsultantPickerAndChangesANodesOwner() {
        openFlow("李明")
        app.waitForText("负责岗位：前台组")
        // Completing check-in opens the consultant picker before anything is saved.
        app.click("visitFlow.node.frontdesk_checkin.complete")
        // The server asks for the consultation's consultant first.
        app.waitForTag("consultantPicker")
        // Confirm stays disabled until a consultant row is picked.
        assertFalse(app.isEnabled("consultantPicker.confirm"))
        app.click("consultantPicker.row.${staffId("赵咨询")}")
        app.click("consultantPicker.confirm")
        // nodes[0] is taken as the check-in node by its position.
        app.waitUntil("check-in completed") { flowOf("李明").nodes[0].status == "completed" }
        // The picked consultant is recorded on the flow's first consultation.
        assertEquals(staffId("赵咨询"), flowOf("李明").consultations[0].consultantId)
        app.waitForText("操作人：王院长")

        // Adds a staff member straight to backend state in tenant t-1, so it becomes an owner
        // option without any UI step.
        app.state { staff += StaffMember("s-huang", "t-1", "13800000098", "黄医生", "医生") }
        app.click("visitFlow.node.doctor_exam_treatment.owner")
        app.click("visitFlow.owner.option.s-huang")
        // nodes[3] is taken as the doctor's exam node by position; the label below shows the new
        // owner's name.
        app.waitUntil("the doctor's node owned by 黄医生") { flowOf("李明").nodes[3].ownerId == "s-huang" }
        app.waitForText("负责人：黄医生")
    }

    @Test
    fun managesConsultationsAddDeferAssignAndAbandon() {
        openFlow("王芳")
        // Captured before adding, so this id stays the first consultation.
        val first = flowOf("王芳").consultations[0].id
        // The same consultant twice: the server's message.
        app.click("visitFlow.consultation.add")
        app.click("consultantPicker.row.${staffId("赵咨询")}")
        app.click("consultantPicker.confirm")
        // Picking a consultant already on the visit is rejected with the server's message, and no
        // consultation is added.
        app.waitForText("赵咨询 已在本次就诊中负责咨询")
        app.click("visitFlow.consultation.add")
        app.click("consultantPicker.row.${staffId("吴经理")}")
        app.click("consultantPicker.confirm")
        // The second, different consultant adds a consultation at index 1.
        app.waitUntil("a second consultation") { flowOf("王芳").consultations.size == 2 }
        val second = flowOf("王芳").consultations[1].id

        // The deferral carries a position, here after_treatment, stored alongside the deferred
        // status.
        app.click("visitFlow.consultation.$first.defer.after_treatment")
        app.waitUntil("the first deferred") {
            flowOf("王芳").consultations[0].let { it.status == "deferred" && it.position == "after_treatment" }
        }
        app.click("visitFlow.consultation.$first.assign")
        app.click("consultantPicker.row.${staffId("吴经理")}")
        app.click("consultantPicker.confirm")
        app.waitUntil("the first assigned to 吴经理") { flowOf("王芳").consultations[0].consultantId == staffId("吴经理") }
        // Abandoning stores status skipped, which the page shows as the abandoned label.
        app.click("visitFlow.consultation.$second.abandon")
        app.waitUntil("the second abandoned") { flowOf("王芳").consultations[1].status == "skipped" }
        app.waitForText("已放弃")
    }

    @Test
    fun cancelsRestartsAndDeletesFlowsAndShowsABlockedDelete() {
        // A flow past check-in can't be deleted: the notice, and nothing sent.
        openFlow("赵磊")
        // This flow has a completed node, so delete opens a notice instead of the confirmation.
        app.click("visitFlow.manage.delete")
        app.waitForTag("visitFlow.manage.notice")
        app.waitForText("流程已有完成的节点，不能删除；可改为取消流程")
        app.click("visitFlow.manage.notice.ok")
        back()
        // The flow is still in the backend after the notice.
        assertTrue(app.state { visits.flows.any { it.patientName == "赵磊" } })

        openFlow("王芳")
        app.click("visitFlow.manage.cancel")
        app.waitForText("确认取消流程")
        app.click("visitFlow.manage.confirm")
        // Confirming the cancel also closes the detail page.
        app.waitUntil("王芳's flow cancelled") {
            flowOf("王芳").status == "cancelled" && app.host.nodeWithTag("visitFlow.detail") == null
        }
        // The cancel reason is filled in for the admin action without any typed input.
        assertEquals("管理员取消", flowOf("王芳").cancelReason)
        // The cancelled metric goes from one to two.
        app.waitUntil("two cancelled flows counted") { count("cancelled") == "2" }

        openFlow("王芳")
        // A cancelled flow can be restarted; it returns to in_progress.
        app.click("visitFlow.manage.restart")
        app.waitForText("确认启动流程")
        app.click("visitFlow.manage.confirm")
        app.waitUntil("王芳's flow running again") { flowOf("王芳").status == "in_progress" }
        app.waitUntil("the confirmation closed") { app.host.nodeWithTag("visitFlow.manage.dialog") == null }

        openFlow("李明")
        app.click("visitFlow.manage.delete")
        app.waitForText("确认删除流程")
        app.click("visitFlow.manage.confirm")
        // Deletion is checked both in backend state and in the list's texts.
        app.waitUntil("李明's flow deleted") {
            app.state { visits.flows.none { it.patientName == "李明" } } && "李明" !in app.host.texts()
        }
    }

    @Test
    fun syncsThePanoramicXrayPicksAnEarlierCandidateAndRefusesWithAReason() {
        openFlow("李明")
        // The consultation is not settled yet, so syncing first asks whether to skip it.
        app.click("visitFlow.node.panoramic_capture.panoramicSync")
        // The consultation isn't settled yet: skip it.
        app.waitForTag("visitFlow.panoramic.prompt")
        app.click("visitFlow.panoramic.skipConsultation")
        app.waitForTag("panoramic.candidate.sheet")
        val flowId = flowOf("李明").id
        app.waitForTag("panoramic.candidate.pano-$flowId-0-1")
        // Confirm stays disabled until a candidate is picked.
        assertFalse(app.isEnabled("panoramic.candidate.confirm"))
        // The next batch brings the candidate pano-$flowId-1-2 into view.
        app.click("panoramic.candidate.nextBatch")
        app.waitForTag("panoramic.candidate.pano-$flowId-1-2")
        app.click("panoramic.candidate.pano-$flowId-1-2")
        app.click("panoramic.candidate.confirm")
        // Confirming queues the X-ray, completes the capture node and marks the skipped
        // consultation skipped.
        app.waitUntil("the X-ray queued") { flowOf("李明").panoramic == "queued" }
        assertEquals("completed", flowOf("李明").nodes.first { it.key == "panoramic_capture" }.status)
        assertEquals("skipped", flowOf("李明").consultations[0].status)
        app.waitUntil("the chooser closed") { app.host.nodeWithTag("panoramic.candidate.sheet") == null }

        // The assistant's reminder opens 刘洋's picker (flow vf-3) on the Visits tab.
        app.click("module.close.就诊流程")
        app.clickText("去选片")
        app.waitForTag("panoramic.candidate.pano-vf-3-0-1")
        app.click("panoramic.candidate.pano-vf-3-0-1")
        app.click("panoramic.candidate.confirm")
        app.waitUntil("刘洋's X-ray queued") { flowOf("刘洋").panoramic == "queued" }
        // The module is closed again and reopened from the drawer so the next flow can be opened
        // from the list.
        app.click("module.close.就诊流程")
        app.click("root.menu.button")
        app.click("drawer.tab.Visits")
        openFlow("王芳")
        app.click("visitFlow.node.panoramic_capture.refuse")
        app.waitForTag("visitFlow.fullMouth.refuse.dialog")
        // A reason of only spaces counts as empty: the hint shows and confirm stays disabled.
        app.type("visitFlow.fullMouth.refuse.reason", "  ")
        app.waitForText("填写原因后即可确认提交")
        assertFalse(app.isEnabled("visitFlow.fullMouth.refuse.confirm"))
        app.type("visitFlow.fullMouth.refuse.reason", "孕期不宜拍片")
        app.click("visitFlow.fullMouth.refuse.confirm")
        app.waitUntil("the X-ray refused") { flowOf("王芳").panoramic == "refused" }
        // The reason is stored exactly as typed.
        assertEquals("孕期不宜拍片", flowOf("王芳").refuseReason)
        app.waitForText("全景片：已放弃拍摄")
    }

    // Meeting sync (语音开会): the top bar opens it; this morning's meeting mt-s1 is seeded, transcribed from today's
    // flows.
    private fun openMeetings() {
        app.click("visitFlow.meeting.button")
        // Waiting for the seeded meeting's row proves the history list loaded.
        app.waitForTag("visitFlow.meeting.history.mt-s1")
    }

    private fun openSeededMeeting() {
        openMeetings()
        app.click("visitFlow.meeting.history.mt-s1")
        app.waitForTag("visitFlow.meeting.detail")
        // This transcript line shows the meeting's detail content has loaded.
        app.waitForText("李明初诊检查，下一步前台签到，请李前台跟进。")
    }

    /**
     * getValue throws if the seeded meeting is missing; toList takes a snapshot of the drafts.
     */
    private fun meetingDrafts() = app.state { meetings.notes.getValue("mt-s1").drafts.toList() }
    /**
     * single throws unless exactly one draft needs review.
     */
    private fun unmatchedDraftId() = meetingDrafts().single { it.matchStatus == "needs_review" }.id

    private fun pickDate(buttonTag: String, date: LocalDate) {
        app.click(buttonTag)
        app.waitForTag("meeting.date.sheet")
        // Presses nextMonth at most once, so only dates in the current or the next month can be
        // picked.
        if (date.month != today.month) app.click("meeting.date.nextMonth")
        // Day tags use LocalDate's ISO yyyy-MM-dd form.
        app.click("meeting.date.day.$date")
        app.click("meeting.date.confirm")
        app.waitUntil("the date sheet closed") { app.host.nodeWithTag("meeting.date.sheet") == null }
    }

    @Test
    fun recordsAMeetingForADateAndListsItInTheHistory() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        val recorder = RecordingServiceDriver()
        // The recorder fakes microphone input and hands commands to the recording service, which
        // the UI toggle alone does not drive here.
        recorder.feedMicrophone()
        val store = com.lorvetec.workbench.android.audio.RecordingUploadStore(context)
        try {
            openMeetings()
            val tomorrow = today.plusDays(1)
            pickDate("visitFlow.meeting.datePicker.button", tomorrow)
            app.waitForText(tomorrow.toString())
            app.click("visitFlow.meeting.recording.toggle")
            recorder.deliver("START")
            app.waitUntil("the microphone heard") {
                // The upload store is read directly; exactly one session must exist and be
                // capturing.
                store.read().sessions.singleOrNull()?.captureState ==
                    com.lorvetec.workbench.android.audio.ReliableRecordingCaptureState.RECORDING
            }
            // The session carries the date picked before recording, not today's.
            assertEquals(tomorrow.toString(), store.read().sessions.single().appointmentDate)
            app.waitForText("每 2 分钟自动上传一个录音分片")
            // Records for about two real seconds so the uploaded duration can be checked.
            Thread.sleep(2_000)
            app.click("visitFlow.meeting.recording.toggle")
            recorder.deliver("STOP")

            // Uploaded as a meeting-task recording for tomorrow; the history lists it once the upload is done.
            app.waitUntil("the meeting uploaded") {
                app.state {
                    // The new meeting is any meeting session other than the seeded one that has
                    // left the recording status.
                    uploads.sessions.any { it.kind == "meeting" && it.id != "mt-s1" && it.status != "recording" }
                }
            }
            val meeting = app.state { uploads.sessions.single { it.kind == "meeting" && it.id != "mt-s1" } }
            assertEquals(tomorrow.toString(), meeting.appointmentDate)
            // Allows 2 to 4 seconds for timing slack.
            assertTrue("about two seconds: ${meeting.totalDurationSeconds}", meeting.totalDurationSeconds in 2..4)
            app.waitForTag("visitFlow.meeting.history.${meeting.id}")
            // The label pads with a single "00:0", which only fits single-digit seconds; the range
            // above keeps it within that.
            app.waitForText("关联日期 $tomorrow · 00:0${meeting.totalDurationSeconds}")
        } finally {
            // The recorder is closed even when an assertion fails.
            recorder.close()
        }
    }

    @Test
    fun opensAMeetingWithItsTranscriptAndDraftsAndBlocksAnIncompleteDraft() {
        openSeededMeeting()
        // The seeded transcript names today's date.
        app.waitForText("我们过一下${today}的患者。")
        app.waitForText("跟进王芳的方案沟通")
        // The remark that matches no patient is a draft without a flow: it is marked and distribution waits.
        val unmatched = unmatchedDraftId()
        // The draft that matched no patient carries an issue marker and the choose-patient hint.
        app.waitForTag("meeting.draft.issue.$unmatched")
        app.waitForText("请选择患者")
        app.waitForText("请补全红色标记的草稿后再确认分派")
        // Distribution stays disabled while any draft is incomplete.
        assertFalse(app.isEnabled("meeting.distribute.button"))
    }

    @Test
    fun rematchesAMeetingToAnotherDate() {
        openSeededMeeting()
        val tomorrow = today.plusDays(1)
        // The date is set on the meeting's own appointment date button, and then the drafts are
        // regenerated for it.
        pickDate("meeting.appointmentDate.button", tomorrow)
        app.click("meeting-rematch-button")
        app.waitForText("已按 $tomorrow 重新生成任务草稿")
        app.waitForText("跟进周强的前台签到")
        assertEquals(tomorrow.toString(), app.state { meetings.notes.getValue("mt-s1").appointmentDate })
        // Regenerated drafts: one for tomorrow's patient and one still unmatched, with a null
        // patient name.
        assertEquals(listOf("周强", null), meetingDrafts().map { it.patientName })
    }

    @Test
    fun distributesTheDraftsAsTasks() {
        openSeededMeeting()
        // The unmatched draft goes to 王芳's consultation step.
        val unmatched = unmatchedDraftId()
        val wangFang = flowOf("王芳").id
        // Completing the draft takes three picks in order: patient, then that patient's flow, then
        // the node.
        app.click("meeting.draft.patient.$unmatched")
        app.click("meeting.draft.flow.$unmatched.$wangFang")
        app.click("meeting.draft.node.$unmatched")
        app.click("meeting.draft.nodeOption.$unmatched.consultation")
        // The issue marker goes once the draft has a flow and a node.
        app.waitUntil("the draft complete") { app.host.nodeWithTag("meeting.draft.issue.$unmatched") == null }
        app.click("meeting.distribute.button")
        app.click("meeting.distribute.confirm")
        app.waitForText("已生成任务")
        app.waitUntil("the meeting distributed") {
            // Distribution marks the seeded meeting's session distributed.
            app.state { uploads.sessions.first { it.id == "mt-s1" }.status == "distributed" }
        }
        val created = app.state { tasks.filter { it.createdSource == "meeting" } }
        // One task is made per draft; the previously unmatched one is linked to the chosen flow.
        assertEquals(setOf("跟进刘洋的拍摄全景片", "跟进李明的前台签到", "跟进王芳的方案沟通", "准备消毒器械"), created.map { it.title }.toSet())
        assertEquals(wangFang, created.single { it.title == "准备消毒器械" }.visitFlowId)
        // The owner comes from the staff member named in the transcript.
        assertEquals(staffId("李前台"), created.single { it.title == "跟进李明的前台签到" }.ownerId)
        app.waitForText("准备消毒器械")
    }

    @Test
    fun keepsACompletedDraftsChoicesWhenAnotherDraftIsDeleted() {
        openSeededMeeting()
        val unmatched = unmatchedDraftId()
        val liMing = meetingDrafts().first { it.patientName == "李明" }.id
        app.click("meeting.draft.patient.$unmatched")
        app.click("meeting.draft.flow.$unmatched.${flowOf("王芳").id}")
        app.click("meeting.draft.node.$unmatched")
        app.click("meeting.draft.nodeOption.$unmatched.consultation")
        app.waitUntil("the draft complete") { app.host.nodeWithTag("meeting.draft.issue.$unmatched") == null }
        // Deleting another draft must not reset the completed draft's picks.
        app.click("meeting.draft.delete.$liMing")
        app.waitUntil("the other draft gone from the screen") { app.host.nodeWithTag("meeting.draft.$liMing") == null }
        // The completed draft is still complete, so distribution stays enabled.
        assertNull(app.host.nodeWithTag("meeting.draft.issue.$unmatched"))
        assertTrue(app.isEnabled("meeting.distribute.button"))
    }

    @Test
    fun deletesADraftAndThenTheMeeting() {
        openSeededMeeting()
        val unmatched = unmatchedDraftId()
        // Removing the only incomplete draft is enough to enable distribution.
        app.click("meeting.draft.delete.$unmatched")
        app.waitUntil("the draft deleted") { meetingDrafts().none { it.id == unmatched } }
        app.waitUntil("the draft gone from the screen") { app.host.nodeWithTag("meeting.draft.$unmatched") == null }
        assertTrue(app.isEnabled("meeting.distribute.button"))

        app.click("meeting.delete.button")
        app.click("meeting.delete.confirm")
        // Deleting the meeting removes its session from the backend, and the history then shows
        // its empty text.
        app.waitUntil("the meeting deleted") { app.state { uploads.sessions.none { it.id == "mt-s1" } } }
        app.waitForText("暂无办会记录")
    }
}
