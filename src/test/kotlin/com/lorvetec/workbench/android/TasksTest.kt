/*
 * Walks the Tasks module as the clinic admin against the backend's seeded tasks. It covers
 * browsing with filters and paging, choosing whose tasks to see, each primary and secondary
 * action, consultation decisions, spot checks, next-visit booking, recordings, panoramic X-ray
 * choices and recording claims. A setup step signs in and opens the module before every test. Each
 * outcome is checked in the backend's tasks, uploads, visits and recordings through app.state.
 * Recording tests call playMicrophoneTone and step the recording service by delivering each action
 * through RecordingServiceDriver after the matching click.
 */
package com.lorvetec.workbench.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.TaskRecord

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    /**
     * A tall screen keeps more rows composed at once; the list still pages, which is why
     * scrollToEndUntil exists.
     */
    private val app = AppDriver(screenHeightPx = 3000)

    /**
     * Runs before each test. Waiting for task-1's row means the first page has loaded before any
     * click.
     */
    @Before
    fun open() {
        app.signIn("13800000001", "Admin1234")
        app.click("root.menu.button")
        app.click("drawer.tab.Tasks")
        app.waitForTag("todo.task.task-1")
    }

    @After
    fun close() = app.close()

    /**
     * Reads the backend's record on every call, so waits observe status changes as the app sends
     * them.
     */
    private fun task(id: String): TaskRecord = app.state { tasks.first { it.id == id } }
    /**
     * Restricted to t-1, so a staff member of the same name in another tenant is never picked.
     */
    private fun staffId(name: String) = app.state { staff.first { it.name == name && it.tenantId == "t-1" }.id }
    /**
     * texts() is a collection, so this needs an exact text entry, not a substring; for example,
     * "全部 25" must be a whole text.
     */
    private fun shows(text: String) = text in app.host.texts()

    /** Scrolls the task list to its last row, as a swipe would, until [done] holds. */
    private fun scrollToEndUntil(what: String, done: () -> Boolean) = app.waitUntil(what) {
        // Each poll scrolls to the current last row. When a new page arrives the row count grows
        // and the next poll scrolls further, until done() holds.
        app.host.nodeWithTag("todo.list")?.let { list ->
            val count = list.config.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount ?: 0
            // The scroll action runs on the UI thread through onUi with the last index; for
            // example, 20 rows scroll to index 19, which reaches the list's end.
            if (count > 0) app.host.onUi { list.config[SemanticsActions.ScrollToIndex].action?.invoke(count - 1) }
        }
        done()
    }

    /**
     * Presses the submit button after typing, so the search runs on the typed keyword.
     */
    private fun search(keyword: String) {
        app.type("todo.search", keyword)
        app.click("todo.search.submit")
    }

    @Test
    fun browsesTasksByStatusCategoryJourneyAndKeywordWithPaging() {
        // 25 tasks in all; the status counts below are read from the same screen before any filter
        // is set.
        app.waitForText("全部 25")
        assertTrue(shows("进行中 5") && shows("等待中 1") && shows("已完成 1"))
        // Twenty rows come first; the rest arrive as the list reaches its end.
        scrollToEndUntil("the second page") { shows("已加载全部 25 条待办") }
        assertTrue(shows("满意度回访 · 周强"))

        app.click("todo.status.Waiting")
        // Each filter wait pairs a task that must appear with one that must vanish, so a stale
        // list fails the wait.
        app.waitUntil("the waiting tasks") { shows("医生检查") && !shows("患者到诊签到") }
        app.click("todo.status.All")
        app.click("todo.category.VisitTask")
        app.waitUntil("the visit tasks") { shows("咨询分诊") && !shows("术后三天回访") }
        app.click("todo.category.all")
        app.click("todo.tab.Journey")
        // The journey tab shows the next week's reminder and drops the visit triage task.
        app.waitUntil("next week's task") { shows("种植复诊提醒") && !shows("咨询分诊") }
        app.click("todo.status.Completed")
        app.waitForText("治疗后回访")

        app.click("todo.status.All")
        search("周强")
        app.waitUntil("the patient's tasks") { shows("质控抽检：电话核实回访") && !shows("例行回访 · 李明") }
        // A keyword with no match shows the empty-list text instead of keeping the previous
        // results.
        search("不存在的患者")
        app.waitForText("暂无进行中的任务")
    }

    @Test
    fun choosesWhoseTasksToSee() {
        app.click("todo.owner.button")
        app.click("task.owner.option.李前台")
        app.waitUntil("李前台's tasks") { shows("患者到诊签到") && shows("离店预约沟通") && !shows("术后三天回访") }
        // The owner button stays on screen and shows the chosen staff member's name.
        assertTrue(app.host.nodeWithTag("todo.owner.button") != null && shows("李前台"))
        app.click("todo.owner.button")
        app.click("task.owner.option.self")
        app.waitUntil("王院长's own tasks") { shows("AI 建议：邀约洁牙复查") && !shows("患者到诊签到") }
        app.click("todo.owner.button")
        app.click("task.owner.option.all")
        // Choosing all returns to the full count of 25.
        app.waitForText("全部 25")
    }

    @Test
    fun runsEachKindsPrimaryAction() {
        // Check-in: a confirm dialog, then the visit step is completed.
        app.click("todo.task.primary.task-1")
        app.waitForText("确认患者签到")
        app.click("todo.visitAction.confirm")
        // Polls the backend until the check-in is done, then waits for the row to leave the open
        // list.
        app.waitUntil("the check-in") { task("task-1").status == "done" }
        app.waitUntil("the row to leave the list") { app.host.nodeWithTag("todo.task.task-1") == null }

        // An ordinary task needs its result.
        app.click("todo.task.primary.task-4")
        // Confirming without a result is refused on screen, and the task stays pending on the
        // backend.
        app.click("todo.complete.confirm")
        app.waitForText("请填写跟进结果")
        assertEquals("pending", task("task-4").status)
        app.type("todo.complete.notes", "已电话回访，恢复良好")
        app.click("todo.complete.confirm")
        app.waitUntil("the completion") { task("task-4").status == "done" }
        assertEquals("已电话回访，恢复良好", task("task-4").result)
        // No channel is picked in this test, so the stored channel is the value the completion
        // form starts with.
        assertEquals("wechat", task("task-4").channel)

        // An AI task: the completion sheet with its channel.
        app.click("todo.task.primary.task-5")
        app.waitForTag("aiTask.complete.bottomSheet")
        app.type("aiTask.complete.result", "已提醒洁牙周期，约定下周复查")
        app.click("aiTask.complete.confirm")
        app.waitUntil("the AI task") { task("task-5").status == "done" }
        // The AI task's sheet is confirmed without picking a channel either, and it stores phone.
        assertEquals("phone", task("task-5").channel)
    }

    @Test
    fun cancelsACheckInIgnoresTasksAndSkipsIntraoralCapture() {
        // The secondary action of a check-in task cancels the check-in, and the task becomes
        // skipped.
        app.click("todo.task.secondary.task-1")
        app.waitForText("确认取消签到")
        app.click("todo.visitAction.confirm")
        app.waitUntil("the cancelled check-in") { task("task-1").status == "skipped" }

        app.click("todo.task.ignore.task-4")
        app.click("todo.ignore.confirm")
        app.waitUntil("the ignored task") { task("task-4").status == "ignored" }

        // The AI ignore sheet wants a note for "other".
        app.click("todo.task.ignore.task-5")
        app.click("aiTask.ignore.reason.other")
        // With the reason other and no note, confirm stays disabled.
        assertFalse(app.isEnabled("aiTask.ignore.confirm"))
        app.type("aiTask.ignore.note", "患者已转院")
        app.click("aiTask.ignore.confirm")
        app.waitUntil("the ignored AI task") { task("task-5").status == "ignored" }
        // The stored reason is the reason key, a colon and the note.
        assertEquals("other:患者已转院", task("task-5").ignoreReason)

        // Skipping the visit's intraoral photos.
        app.click("todo.task.skipIntraoral.task-27")
        app.waitForText("确认放弃拍摄口内照")
        app.click("todo.visitAction.confirm")
        app.waitUntil("the skipped capture") { task("task-27").status == "skipped" }
    }

    @Test
    fun decidesConsultationsAndAbandonsOrTransfersParallelOnes() {
        // Entering a consultation that needs a consultant opens the picker.
        app.click("todo.task.consultation.enter.task-2")
        app.waitForTag("todo.consultant.dialog")
        // Confirming with no consultant chosen shows the prompt instead of deciding.
        app.click("todo.consultant.confirm")
        app.waitForText("请选择咨询师")
        // Consultant options are tagged by staff id, so the id is looked up by name.
        app.click("todo.consultant.option.${staffId("赵咨询")}")
        app.click("todo.consultant.confirm")
        app.waitUntil("the decision") { task("task-2").status == "done" }
        assertEquals("enter", task("task-2").decision)
        assertEquals(staffId("赵咨询"), task("task-2").consultantId)

        // Abandoning a parallel consultation needs a reason.
        app.click("todo.task.secondary.task-8")
        // The abandon dialog's confirm button is found by its label. Pressing it with an empty
        // text area shows the reason prompt.
        app.clickText("确认放弃")
        app.waitForText("请填写放弃原因")
        app.type("taskDialog.textArea", "患者临时离开")
        app.clickText("确认放弃")
        app.waitUntil("the abandoned consultation") { task("task-8").status == "skipped" }
        assertEquals("患者临时离开", task("task-8").closeReason)

        // Transferring a task to a colleague.
        app.click("todo.task.transfer.task-4")
        // The transfer options are tagged by staff id. Choosing 陈医生 makes that staff member the
        // task's owner.
        app.click("task.parallelConsultation.transfer.${staffId("陈医生")}")
        app.waitUntil("the transfer") { task("task-4").ownerId == staffId("陈医生") }
    }

    @Test
    fun aConsultantsPickersListTheClinicsStaff() {
        // Closes the module and signs out through settings, so the consultant account can sign in
        // on the same driver.
        app.click("module.close.待办任务")
        app.click("root.menu.button")
        app.click("drawer.settings")
        app.click("settings.logout")
        app.signIn("13800000003", "Consult1234")
        app.click("root.menu.button")
        app.click("drawer.tab.Tasks")
        app.click("todo.task.consultation.enter.task-2")
        // Signed in as a consultant, the consultant picker still lists 赵咨询 and the transfer sheet
        // lists 陈医生. Both pickers therefore offer the clinic's staff.
        app.click("todo.consultant.option.${staffId("赵咨询")}")
        app.click("todo.consultant.confirm")
        app.waitUntil("the decision") { task("task-2").status == "done" }
        app.click("todo.task.transfer.task-4")
        app.waitForTag("task.parallelConsultation.transfer.${staffId("陈医生")}")
    }

    @Test
    fun takesASpotCheckVerdictAndShowsTheCompletionDetail() {
        app.click("todo.task.task-7")
        app.waitForTag("todo.spotCheck.sheet")
        app.click("todo.spotCheck.verdict.passed")
        app.type("todo.spotCheck.note", "患者确认已接到回访")
        app.click("todo.spotCheck.submit")
        app.waitUntil("the verdict") { task("task-7").spotCheck?.verdict == "passed" }
        assertEquals("done", task("task-7").status)
        // The checker recorded with the verdict is the signed-in admin.
        assertEquals("王院长", task("task-7").spotCheck?.checkerName)

        app.click("todo.status.Completed")
        // task-6 is already completed, so its completion detail is opened under the Completed
        // filter.
        app.click("todo.task.completion.task-6")
        app.waitForTag("aiTask.completion.bottomSheet")
        app.waitUntil("the evaluation and its points") {
            // Substring checks are used because the score and the point appear inside longer
            // texts.
            app.host.texts().any { "86" in it } && app.host.texts().any { "询问是否疼痛" in it }
        }
    }

    @Test
    fun booksTheNextVisitAndShowsTheCheckoutWecomQr() {
        app.clickText("约下次反馈")
        app.waitForTag("nextVisit.feedbackSheet")
        // The 3 个月 choice is saved as interval code 3m with choice booked.
        app.clickText("3 个月")
        app.clickText("保存")
        app.waitUntil("the booking") { task("task-3").nextVisitFeedback?.intervalCode == "3m" }
        assertEquals("booked", task("task-3").nextVisitFeedback?.choice)
        app.waitUntil("the booked summary") { app.host.texts().any { it.startsWith("已约") } }

        // The checkout's WeCom QR, with the patient's name masked; once added, a check replaces it.
        app.click("todo.task.wecom.task-3")
        app.waitForText("患者：刘*")
        app.waitForTag("checkout.wecomQr.image")
        app.click("todo.wecom.done")
        // Marks the task bound on the backend directly, so the next open shows the bound state
        // instead of the QR image.
        app.state { tasks.first { it.id == "task-3" }.wecomBound = true }
        app.click("todo.task.wecom.task-3")
        app.waitForTag("checkout.wecomQr.bound")
    }

    @Test
    fun aFixedIntervalChosenAfterAPickedDateSendsNoDate() {
        app.clickText("约下次反馈")
        app.waitForTag("nextVisit.feedbackSheet")
        app.clickText("选日期")
        // A date ten days ahead is entered first, so the later interval must replace it.
        app.type("nextVisit.feedbackSheet", java.time.LocalDate.now().plusDays(10).toString())
        app.clickText("1 个月")
        app.clickText("保存")
        app.waitUntil("the booking") { task("task-3").nextVisitFeedback?.intervalCode == "1m" }
        // After the fixed interval is chosen, no custom date is stored.
        assertEquals(null, task("task-3").nextVisitFeedback?.customDate)
    }

    // The switchboard's intents go to the recording service as startForegroundService delivers them.
    private val recorder = RecordingServiceDriver()

    /**
     * Joins the parts of the status node's text. It is null when the row or its text is missing,
     * which never equals a status in the waits.
     */
    private fun rowStatus(id: String) = app.host.nodeWithTag("todo.switchboard.status.$id")
        ?.config?.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    @Test
    fun recordsAParallelConsultationInTheSwitchboardWithPauseAndResume() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // The record permission is granted before the switchboard opens, so starting a recording
        // needs no permission prompt.
        org.robolectric.Shadows.shadowOf(context).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        playMicrophoneTone()
        try {
            app.waitForTag("todo.switchboard.toggle")
            app.click("todo.switchboard.toggle")
            app.waitForTag("todo.switchboard.row.task-8")
            app.click("todo.switchboard.start.task-8")
            // The click only asks for the service; delivering START runs it, and the row status
            // then follows.
            recorder.deliver("START")
            app.waitUntil("recording") { rowStatus("task-8") == "录音中" }
            // Lets the first segment record for more than a second before the pause.
            Thread.sleep(1_200)
            app.click("todo.switchboard.pause.task-8")
            recorder.deliver("PAUSE")
            app.waitUntil("paused") { rowStatus("task-8") == "已暂停" }
            app.click("todo.switchboard.resume.task-8")
            recorder.deliver("RESUME")
            app.waitUntil("recording again") { rowStatus("task-8") == "录音中" }
            Thread.sleep(1_200)
            app.click("todo.switchboard.stop.task-8")
            app.click("recording.stop.confirm")
            // Stopping takes a confirm click before STOP_SESSION is delivered.
            recorder.deliver("STOP_SESSION")
            app.waitUntil("stopped") { rowStatus("task-8") == "已结束" }

            // Both segments reach the stand-in, and the recording is linked to the task.
            app.waitUntil("the recording linked to the task") {
                app.state { uploads.taskRecordings.containsKey("task-8") }
            }
            val upload = app.state { uploads.sessions.single { it.patientName == "刘洋" } }
            // The pause and resume split the recording into two segments, numbered 1 and 2.
            assertEquals(listOf(1, 2), upload.segments.keys.toList())
            // The first four bytes of each segment read RIFF, the header of a WAV file.
            assertTrue(upload.segments.values.all { it.bytes.copyOf(4).decodeToString() == "RIFF" })
            assertEquals(upload.recordingId, app.state { uploads.taskRecordings["task-8"]!!.recordingId })

            // Leaving the switchboard while its recording still waits for the task is refused.
            app.click("todo.switchboard.toggle")
            app.waitForTag("todo.switchboard.row.task-8")
        } finally {
            // The recorder is closed even when a wait fails.
            recorder.close()
        }
    }

    @Test
    fun recordsADoctorStepInItsRecordingDialogAndSubmitsIt() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        playMicrophoneTone()
        try {
            search("李明")
            app.click("todo.task.primary.task-9")
            app.waitForTag("visit-recording-dialog")
            // Nothing recorded yet: the task can't be completed.
            assertFalse(app.isEnabled("visit-recording-submit"))
            org.robolectric.Shadows.shadowOf(context).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
            app.click("visit-recording-toggle")
            recorder.deliver("START")
            // The toggle's label changes once START is delivered.
            app.waitForText("停止并后台上传")
            Thread.sleep(1_500)
            app.click("visit-recording-toggle")
            recorder.deliver("STOP")
            app.waitForText("录音已结束")
            app.click("visit-recording-submit")

            // The doctor's step is done and the stand-in holds its recording as the task's submission.
            app.waitUntil("the task's recording submitted") {
                // The wait ends when the task's recording entry exists with linkOnly false. A
                // missing entry gives null, which never equals false.
                app.state { uploads.taskRecordings["task-9"]?.linkOnly == false }
            }
            assertEquals("done", task("task-9").status)
            val upload = app.state { uploads.sessions.single { it.patientName == "李明" } }
            assertEquals(upload.recordingId, app.state { uploads.taskRecordings["task-9"]!!.recordingId })
            app.waitUntil("the dialog closed") { app.host.nodeWithTag("visit-recording-dialog") == null }
        } finally {
            recorder.close()
        }
    }

    /** Records [id] in the switchboard from start to stop. */
    private fun recordInSwitchboard(id: String) {
        // The same start and stop steps as the pause test, without a pause, so each recording has
        // one segment.
        app.click("todo.switchboard.start.$id")
        recorder.deliver("START")
        app.waitUntil("recording $id") { rowStatus(id) == "录音中" }
        Thread.sleep(1_200)
        app.click("todo.switchboard.stop.$id")
        app.click("recording.stop.confirm")
        recorder.deliver("STOP_SESSION")
        app.waitUntil("stopped $id") { rowStatus(id) == "已结束" }
    }

    @Test
    fun completesAParallelConsultationAndEntersConsultationFromTheSwitchboard() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        org.robolectric.Shadows.shadowOf(context).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        playMicrophoneTone()
        // The doctor's step waits for the consultation decision.
        app.state { tasks.first { it.id == "task-9" }.pendingConsultationTaskId = "task-2" }
        try {
            app.waitForTag("todo.switchboard.toggle")
            app.click("todo.switchboard.toggle")
            app.waitForTag("todo.switchboard.row.task-8")

            // The parallel consultation: its recording completes it once uploaded.
            recordInSwitchboard("task-8")
            app.click("todo.switchboard.complete.task-8")
            app.waitUntil("the parallel consultation completed") {
                // Advances the main looper by one second on each poll, so delayed work after the
                // upload runs while the wait continues.
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
                    .idleFor(java.time.Duration.ofSeconds(1))
                // Also waits for the row to leave its completing status, not only for the
                // backend's status to change.
                task("task-8").status == "done" && rowStatus("task-8") != "完成中"
            }
            // The parallel consultation's recording was submitted, not only linked.
            assertEquals(false, app.state { uploads.taskRecordings["task-8"]!!.linkOnly })

            // The doctor's step: after its recording, 进入咨询 completes it with the decision.
            app.waitForTag("todo.switchboard.row.task-9")
            recordInSwitchboard("task-9")
            app.click("todo.switchboard.enterConsultation.task-9")
            app.waitUntil("the doctor's step completed") { task("task-9").status == "done" }
            assertEquals("enter", task("task-9").decision)
            app.waitUntil("its recording submitted") {
                app.state { uploads.taskRecordings["task-9"]?.linkOnly == false }
            }
            // The recording link stores the decision consultation, while the task itself stores
            // enter.
            assertEquals("consultation", app.state { uploads.taskRecordings["task-9"]!!.decision })
        } finally {
            recorder.close()
        }
    }

    /** 刘洋's visit (vf-3 of the visits) waits for the choice of the X-ray; the front desk's task asks for it. */
    private fun addPanoramicTask() = app.state {
        // Reuses task-3's due, so the added task gets the same due as a seeded task.
        val due = tasks.first { it.id == "task-3" }.due
        // Positional fields follow TaskRecord's constructor. visitFlowId vf-3 ties the task to
        // 刘洋's visit.
        tasks += TaskRecord(
            "task-pano",
            "t-1",
            "选择全景片",
            "panoramic_capture",
            "visit_task",
            "in_progress",
            staff.first { it.name == "李前台" && it.tenantId == "t-1" }.id,
            "刘洋",
            "MR-1004",
            visitFlowId = "vf-3",
            due = due,
        )
    }

    @Test
    fun choosesThePanoramicXrayFromATask() {
        addPanoramicTask()
        search("刘洋")
        // The visit's candidates are read from its track; then the button offers the choice.
        app.waitUntil("the candidates read") { app.host.texts().count { it == "选择全景片" } == 2 }
        app.click("todo.task.primary.task-pano")
        app.waitForTag("panoramic.candidate.sheet")
        app.waitForTag("panoramic.candidate.pano-vf-3-0-1")
        // Nothing chosen yet: confirming is not offered.
        assertFalse(app.isEnabled("panoramic.candidate.confirm"))
        app.click("panoramic.candidate.pano-vf-3-0-1")
        app.click("panoramic.candidate.confirm")
        // Confirming a candidate moves the visit flow's panoramic state to queued on the backend.
        app.waitUntil("the X-ray queued") { app.state { visits.flows.first { it.id == "vf-3" }.panoramic } == "queued" }
        app.waitUntil("the chooser closed") { app.host.nodeWithTag("panoramic.candidate.sheet") == null }
    }

    @Test
    fun showsATasksDetailAndRefusesItsPanoramicXray() {
        addPanoramicTask()
        search("刘洋")
        app.click("todo.task.task-pano")
        app.waitForTag("todo.detail.task-pano")
        assertTrue(shows("负责人") && shows("李前台"))
        app.click("todo.detail.panoramicRefuse")
        app.waitForTag("todo.visitAction.dialog")
        // A refusal needs its reason.
        app.type("todo.visitAction.reason", " ")
        app.click("todo.visitAction.confirm")
        app.waitForText("请填写放弃原因")
        app.type("todo.visitAction.reason", "患者本次不愿拍片")
        app.click("todo.visitAction.confirm")
        app.waitUntil("the X-ray refused") {
            app.state { visits.flows.first { it.id == "vf-3" }.panoramic } == "refused"
        }
        // The trimmed-free reason typed in the dialog is stored on the visit flow exactly as
        // entered.
        assertEquals("患者本次不愿拍片", app.state { visits.flows.first { it.id == "vf-3" }.refuseReason })
        app.waitUntil("the dialog closed") { app.host.nodeWithTag("todo.visitAction.dialog") == null }
        app.click("todo.task.task-pano")
        // The detail shows the refusal: the server's refused track, or the row the refusal just updated.
        app.waitUntil("the refusal in the detail") {
            app.host.texts().any { it == "患者已放弃拍摄全景片" || it == "患者放弃拍摄全景片，原因：患者本次不愿拍片" }
        }
        app.click("todo.detail.close")
        app.waitUntil("the detail closed") { app.host.nodeWithTag("todo.detail.task-pano") == null }
    }

    @Test
    fun claimsATasksRecordingForAPatient() {
        // Picks an unclaimed recording owned by 陈医生, so the claim task refers to a real record.
        val recordingId = app.state { recordings.items.first { it.state == "待认领" && it.owner == "陈医生" }.id }
        app.state {
            // The claim task has no patient name or record number; its recording id is set after
            // construction.
            tasks += TaskRecord(
                "task-claim",
                "t-1",
                "认领门诊录音",
                "recording_claim",
                "recording_bind",
                "pending",
                staff.first { it.name == "陈医生" && it.tenantId == "t-1" }.id,
                null,
                null,
            ).apply { this.recordingId = recordingId }
        }
        search("认领门诊录音")
        app.click("todo.task.primary.task-claim")
        app.waitForTag("recordingRebind.submit")
        // Nothing chosen yet: the claim says what is missing.
        app.click("recordingRebind.submit")
        app.waitForText("请先搜索并选择要绑定的患者")
        app.type("recordingRebind.search.field", "王芳")
        app.click("recordingRebind.search.button")
        // The search for 王芳 lists patient p-3, whose row is tagged by id.
        app.click("recordingRebind.patient.p-3")
        app.click("recordingRebind.submit")
        app.waitUntil("the claim on the stand-in") {
            app.state { recordings.items.first { it.id == recordingId }.boundPatientId } == "p-3"
        }
        // The claim sheet closes once its submit has succeeded.
        app.waitUntil("the claim closed") { app.host.nodeWithTag("recordingRebind.submit") == null }
    }
}
