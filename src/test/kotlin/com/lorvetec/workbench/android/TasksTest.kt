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
    private val app = AppDriver(screenHeightPx = 3000)

    @Before
    fun open() {
        app.signIn("13800000001", "Admin1234")
        app.click("root.menu.button")
        app.click("drawer.tab.Tasks")
        app.waitForTag("todo.task.task-1")
    }

    @After
    fun close() = app.close()

    private fun task(id: String): TaskRecord = app.state { tasks.first { it.id == id } }
    private fun staffId(name: String) = app.state { staff.first { it.name == name && it.tenantId == "t-1" }.id }
    private fun shows(text: String) = text in app.host.texts()

    /** Scrolls the task list to its last row, as a swipe would, until [done] holds. */
    private fun scrollToEndUntil(what: String, done: () -> Boolean) = app.waitUntil(what) {
        app.host.nodeWithTag("todo.list")?.let { list ->
            val count = list.config.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount ?: 0
            if (count > 0) app.host.onUi { list.config[SemanticsActions.ScrollToIndex].action?.invoke(count - 1) }
        }
        done()
    }

    private fun search(keyword: String) {
        app.type("todo.search", keyword)
        app.click("todo.search.submit")
    }

    @Test
    fun browsesTasksByStatusCategoryJourneyAndKeywordWithPaging() {
        app.waitForText("全部 25")
        assertTrue(shows("进行中 5") && shows("等待中 1") && shows("已完成 1"))
        // Twenty rows come first; the rest arrive as the list reaches its end.
        scrollToEndUntil("the second page") { shows("已加载全部 25 条待办") }
        assertTrue(shows("满意度回访 · 周强"))

        app.click("todo.status.Waiting")
        app.waitUntil("the waiting tasks") { shows("医生检查") && !shows("患者到诊签到") }
        app.click("todo.status.All")
        app.click("todo.category.VisitTask")
        app.waitUntil("the visit tasks") { shows("咨询分诊") && !shows("术后三天回访") }
        app.click("todo.category.all")
        app.click("todo.tab.Journey")
        app.waitUntil("next week's task") { shows("种植复诊提醒") && !shows("咨询分诊") }
        app.click("todo.status.Completed")
        app.waitForText("治疗后回访")

        app.click("todo.status.All")
        search("周强")
        app.waitUntil("the patient's tasks") { shows("质控抽检：电话核实回访") && !shows("例行回访 · 李明") }
        search("不存在的患者")
        app.waitForText("暂无进行中的任务")
    }

    @Test
    fun choosesWhoseTasksToSee() {
        app.click("todo.owner.button")
        app.click("task.owner.option.李前台")
        app.waitUntil("李前台's tasks") { shows("患者到诊签到") && shows("离店预约沟通") && !shows("术后三天回访") }
        assertTrue(app.host.nodeWithTag("todo.owner.button") != null && shows("李前台"))
        app.click("todo.owner.button")
        app.click("task.owner.option.self")
        app.waitUntil("王院长's own tasks") { shows("AI 建议：邀约洁牙复查") && !shows("患者到诊签到") }
        app.click("todo.owner.button")
        app.click("task.owner.option.all")
        app.waitForText("全部 25")
    }

    @Test
    fun runsEachKindsPrimaryAction() {
        // Check-in: a confirm dialog, then the visit step is completed.
        app.click("todo.task.primary.task-1")
        app.waitForText("确认患者签到")
        app.click("todo.visitAction.confirm")
        app.waitUntil("the check-in") { task("task-1").status == "done" }
        app.waitUntil("the row to leave the list") { app.host.nodeWithTag("todo.task.task-1") == null }

        // An ordinary task needs its result.
        app.click("todo.task.primary.task-4")
        app.click("todo.complete.confirm")
        app.waitForText("请填写跟进结果")
        assertEquals("pending", task("task-4").status)
        app.type("todo.complete.notes", "已电话回访，恢复良好")
        app.click("todo.complete.confirm")
        app.waitUntil("the completion") { task("task-4").status == "done" }
        assertEquals("已电话回访，恢复良好", task("task-4").result)
        assertEquals("wechat", task("task-4").channel)

        // An AI task: the completion sheet with its channel.
        app.click("todo.task.primary.task-5")
        app.waitForTag("aiTask.complete.bottomSheet")
        app.type("aiTask.complete.result", "已提醒洁牙周期，约定下周复查")
        app.click("aiTask.complete.confirm")
        app.waitUntil("the AI task") { task("task-5").status == "done" }
        assertEquals("phone", task("task-5").channel)
    }

    @Test
    fun cancelsACheckInIgnoresTasksAndSkipsIntraoralCapture() {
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
        assertFalse(app.isEnabled("aiTask.ignore.confirm"))
        app.type("aiTask.ignore.note", "患者已转院")
        app.click("aiTask.ignore.confirm")
        app.waitUntil("the ignored AI task") { task("task-5").status == "ignored" }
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
        app.click("todo.consultant.confirm")
        app.waitForText("请选择咨询师")
        app.click("todo.consultant.option.${staffId("赵咨询")}")
        app.click("todo.consultant.confirm")
        app.waitUntil("the decision") { task("task-2").status == "done" }
        assertEquals("enter", task("task-2").decision)
        assertEquals(staffId("赵咨询"), task("task-2").consultantId)

        // Abandoning a parallel consultation needs a reason.
        app.click("todo.task.secondary.task-8")
        app.clickText("确认放弃")
        app.waitForText("请填写放弃原因")
        app.type("taskDialog.textArea", "患者临时离开")
        app.clickText("确认放弃")
        app.waitUntil("the abandoned consultation") { task("task-8").status == "skipped" }
        assertEquals("患者临时离开", task("task-8").closeReason)

        // Transferring a task to a colleague.
        app.click("todo.task.transfer.task-4")
        app.click("task.parallelConsultation.transfer.${staffId("陈医生")}")
        app.waitUntil("the transfer") { task("task-4").ownerId == staffId("陈医生") }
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
        assertEquals("王院长", task("task-7").spotCheck?.checkerName)

        app.click("todo.status.Completed")
        app.click("todo.task.completion.task-6")
        app.waitForTag("aiTask.completion.bottomSheet")
        app.waitUntil("the evaluation and its points") { app.host.texts().any { "86" in it } && app.host.texts().any { "询问是否疼痛" in it } }
    }

    @Test
    fun booksTheNextVisitAndShowsTheCheckoutWecomQr() {
        app.clickText("约下次反馈")
        app.waitForTag("nextVisit.feedbackSheet")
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
        app.state { tasks.first { it.id == "task-3" }.wecomBound = true }
        app.click("todo.task.wecom.task-3")
        app.waitForTag("checkout.wecomQr.bound")
    }

    // The switchboard's intents go to the recording service as startForegroundService delivers them.
    private var recordingService: org.robolectric.android.controller.ServiceController<com.lorvetec.workbench.android.audio.SegmentedRecordingService>? = null

    private fun deliverServiceIntent(action: String) {
        val intent = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals("com.lorvetec.recording.$action", intent?.action)
        recordingService = (recordingService ?: org.robolectric.Robolectric.buildService(
            com.lorvetec.workbench.android.audio.SegmentedRecordingService::class.java).create()).withIntent(intent).startCommand(0, 1)
    }

    private fun rowStatus(id: String) = app.host.nodeWithTag("todo.switchboard.status.$id")
        ?.config?.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    @Test
    fun recordsAParallelConsultationInTheSwitchboardWithPauseAndResume() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        org.robolectric.Shadows.shadowOf(context).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        var sample = 0L
        org.robolectric.shadows.ShadowAudioRecord.setSource(object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(100)
                for (i in 0 until sizeInBytes / 2) {
                    val value = (8000 * kotlin.math.sin(2 * kotlin.math.PI * 440 * sample++ / 16_000)).toInt()
                    audioData[offsetInBytes + 2 * i] = value.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
                }
                return sizeInBytes
            }
        })
        try {
            app.waitForTag("todo.switchboard.toggle")
            app.click("todo.switchboard.toggle")
            app.waitForTag("todo.switchboard.row.task-8")
            app.click("todo.switchboard.start.task-8")
            deliverServiceIntent("START")
            app.waitUntil("recording") { rowStatus("task-8") == "录音中" }
            Thread.sleep(1_200)
            app.click("todo.switchboard.pause.task-8")
            deliverServiceIntent("PAUSE")
            app.waitUntil("paused") { rowStatus("task-8") == "已暂停" }
            app.click("todo.switchboard.resume.task-8")
            deliverServiceIntent("RESUME")
            app.waitUntil("recording again") { rowStatus("task-8") == "录音中" }
            Thread.sleep(1_200)
            app.click("todo.switchboard.stop.task-8")
            app.click("recording.stop.confirm")
            deliverServiceIntent("STOP_SESSION")
            app.waitUntil("stopped") { rowStatus("task-8") == "已结束" }

            // Both segments reach the stand-in, and the recording is linked to the task.
            app.waitUntil("the recording linked to the task") { app.state { uploads.taskRecordings.containsKey("task-8") } }
            val upload = app.state { uploads.sessions.single { it.patientName == "张晓雨" } }
            assertEquals(listOf(1, 2), upload.segments.keys.toList())
            assertTrue(upload.segments.values.all { it.bytes.copyOf(4).decodeToString() == "RIFF" })
            assertEquals(upload.recordingId, app.state { uploads.taskRecordings["task-8"]!!.recordingId })

            // Leaving the switchboard while its recording still waits for the task is refused.
            app.click("todo.switchboard.toggle")
            app.waitForTag("todo.switchboard.row.task-8")
        } finally {
            recordingService?.destroy()
            org.robolectric.shadows.ShadowAudioRecord.clearSource()
        }
    }
}
