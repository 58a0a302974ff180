package com.lorvetec.workbench.android

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.PatientRecord
import standin.backend.clinicToday
import standin.backend.newVisitFlow
import java.time.YearMonth
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class TaskBoardTest {
    // A tall screen holds each tab's whole list, so every row is composed without scrolling.
    private val app = AppDriver(screenHeightPx = 4000)

    private fun open(phone: String = "13800000001", password: String = "Admin1234") {
        app.signIn(phone, password)
        app.click("root.menu.button")
        app.click("drawer.tab.TaskBoard")
    }

    /** Turns 前台's task_board.view on or off, as the admin's permission matrix would. */
    private fun frontDeskBoard(enabled: Boolean) = app.state {
        rolePermissions["t-1"] = rolePermissions.getValue("t-1").map {
            if (it.role == "前台" && it.permKey == "task_board.view") it.copy(enabled = enabled) else it
        }
    }

    @After
    fun close() = app.close()

    private fun textsUnder(tag: String): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            out += n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
            n.children.forEach(::walk)
        }
        app.host.nodeWithTag(tag)?.let(::walk)
        return out
    }

    private fun waitFor(tag: String, text: String) = app.waitUntil("'$text' in $tag (${textsUnder(tag)})") {
        text in textsUnder(tag)
    }

    private fun flowTags() = app.host.tags().filter { it.startsWith("taskBoard.visit.flow.") }
    /** The tag of [name]'s first (today's) or last (earliest seeded) visit flow. */
    private fun flowTag(name: String, today: Boolean) = "taskBoard.visit.flow." + app.state {
        visits.flows.filter { it.patientName == name }.let { if (today) it.first() else it.last() }.id
    }

    private fun pickTab(tab: String) {
        app.click("taskBoard.tab.menu")
        app.click("taskBoard.tab.$tab")
    }

    @Test
    fun visitRecordingsSummaryFlowsStatusFilterAndRebind() {
        open()
        // The last 7 days hold eight of t-1's visit flows not cancelled (four of them today), with fourteen recordings
        // expected.
        waitFor("taskBoard.visit.metric.flowCount", "8")
        waitFor("taskBoard.visit.metric.expectedRecordingCount", "14")
        waitFor("taskBoard.visit.metric.invalidRecordingCount", "1")
        app.waitUntil("eight flows") { flowTags().size == 8 }

        // A figure filters the flows by its status.
        app.click("taskBoard.visit.metric.invalidRecordingCount")
        app.waitForText("当前筛选：无效")
        val wangFang = flowTag("王芳", today = false)
        app.waitUntil("only 王芳's flow of yesterday") { flowTags() == listOf(wangFang) }
        waitFor(wangFang, "医生录音：无效 · 6 秒 · 有效时长不足 10 秒")

        // The status picker does the same.
        app.click("taskBoard.visit.statusFilter")
        app.click("taskBoard.visit.status.evaluating")
        app.waitUntil("only 赵磊's flow of today") { flowTags() == listOf(flowTag("赵磊", today = true)) }

        // Today has no skipped consultation: the list says so.
        app.click("taskBoard.visit.range.today")
        app.click("taskBoard.visit.statusFilter")
        app.click("taskBoard.visit.status.skipped_consultation")
        app.waitForText("当前筛选下没有就诊流程")
        app.click("taskBoard.visit.clearFilters")
        app.click("taskBoard.visit.range.7d")
        app.waitUntil("eight flows again") { flowTags().size == 8 }

        // 刘洋's doctor recording of two days ago is bound again to 李明, another patient of the period.
        val liuYang = flowTag("刘洋", today = false)
        val recording = app.state {
            recordings.items.first {
                "taskBoard.visit.flow." + it.visitFlowId == liuYang && it.visitRole == "doctor"
            }.id
        }
        app.click(liuYang)
        app.click("taskBoard.visit.open.$recording")
        waitFor("taskBoard.visit.recording", "绑定患者：刘洋")
        app.click("taskBoard.visit.rebind")
        val liMing = app.state { patients.first { it.name == "李明" }.id }
        app.click("taskBoard.visit.rebind.$liMing")
        waitFor("taskBoard.visit.recording", "绑定患者：李明")
        assertEquals(liMing, app.state { recordings.items.first { it.id == recording }.boundPatientId })
    }

    @Test
    fun businessCheckupSummaryRefreshAndTargets() {
        open()
        pickTab("dataDashboard")
        val today = clinicToday()
        app.waitForText("快照 %02d-%02d 06:00 · 数据截至 %s".format(today.monthValue, today.dayOfMonth, today.minusDays(1)))
        // Four of t-1's patients came in the last 90 days.
        waitFor("taskBoard.checkup.metric.新患", "4 人")

        // A new patient counts once the snapshot is computed again.
        app.state { patients += PatientRecord("p-new", "t-1", "黄新", "13900009999", "到院接诊", "美团", today) }
        app.click("taskBoard.checkup.refresh")
        waitFor("taskBoard.checkup.metric.新患", "5 人")
        assertEquals(1, app.state { taskBoard.checkupRefreshes })

        // Targets: a negative figure is refused before anything is sent; a good one is saved.
        app.click("taskBoard.checkup.targets")
        app.type("taskBoard.checkup.target.treatmentRevenue", "-5")
        app.click("taskBoard.checkup.targets.save")
        app.waitForText("本月治疗收入（元） 必须是非负数字")
        assertTrue(app.state { taskBoard.checkupTargets["t-1"].isNullOrEmpty() })
        app.type("taskBoard.checkup.target.treatmentRevenue", "300000")
        app.click("taskBoard.checkup.targets.save")
        app.waitUntil("the targets sheet closes") { app.host.nodeWithTag("taskBoard.checkup.targetsSheet") == null }
        waitFor("taskBoard.checkup.metric.治疗收入", "目标 ¥300,000")
        assertEquals(300000.0, app.state { taskBoard.checkupTargets.getValue("t-1").getValue("treatmentRevenue") }, 0.0)
    }

    @Test
    fun monthlyBoardPersonDaysAndLeave() {
        open()
        pickTab("monthly")
        val month = YearMonth.from(clinicToday())
        val zhao = app.state { staff.first { it.name == "赵咨询" && it.tenantId == "t-1" }.id }
        app.waitForTag("taskBoard.monthly.person.$zhao")
        waitFor("taskBoard.monthly.month", "${month.year}年${month.monthValue}月")
        waitFor("taskBoard.monthly.person.$zhao", "请假 1 天 · ")

        // Only the people under the line; 赵咨询 falls behind on follow-ups.
        app.click("taskBoard.monthly.failingOnly")
        app.waitForTag("taskBoard.monthly.person.$zhao")
        // A name that matches nobody.
        app.type("taskBoard.monthly.keyword", "不存在")
        app.waitForText("没有符合筛选的人")
        app.type("taskBoard.monthly.keyword", "赵")
        app.waitForTag("taskBoard.monthly.person.$zhao")

        // 赵咨询's follow-up days: the 2nd is leave; today's follow-up items open.
        app.click("taskBoard.monthly.person.$zhao.followup")
        app.waitForTag("taskBoard.monthly.days.summary")
        waitFor("taskBoard.monthly.day.${month.atDay(2)}", "请假")
        app.click("taskBoard.monthly.day.${clinicToday()}")
        waitFor("taskBoard.monthly.day.${clinicToday()}", "张晓雨 · 治疗后回访 · 种植 · pending")
        app.click("taskBoard.monthly.days.close")

        // The follow-up line: above 100 is refused; at 30 赵咨询 is no longer under it.
        app.click("taskBoard.monthly.thresholds")
        app.type("taskBoard.threshold.followup", "120")
        app.click("taskBoard.thresholds.save")
        app.waitForText("回访完成 必须是 0–100 的数字")
        app.type("taskBoard.threshold.followup", "30")
        app.click("taskBoard.thresholds.save")
        app.waitForText("没有符合筛选的人")
        assertEquals(30.0, app.state { taskBoard.thresholds.getValue("t-1").getValue("followup") }, 0.0)
        app.click("taskBoard.monthly.failingOnly")
        app.waitForTag("taskBoard.monthly.person.$zhao")

        // Leave on the 10th, set by hand, is saved and counted.
        app.click("taskBoard.monthly.leave")
        app.click("taskBoard.leave.person.$zhao")
        app.click("taskBoard.leave.day.${month.atDay(10)}")
        app.click("taskBoard.leave.save")
        app.waitForTag("taskBoard.leave.saved")
        val leave = app.state { taskBoard.leave.getValue("$zhao/$month") }
        assertEquals(listOf(month.atDay(2).toString(), month.atDay(10).toString()), leave.dates)
        assertEquals(listOf(month.atDay(10).toString()), leave.manualDates)
        // The saved leave reloads the board: 赵咨询 now has two days of leave.
        waitFor("taskBoard.monthly.person.$zhao", "请假 2 天 · ")
        assertFalse(app.host.tags().contains("taskBoard.leave.error"))
    }

    @Test
    fun loadErrorsRetryOnceTheBoardMaySeeAgain() {
        // 前台 may see the board; it opens on the visit recordings.
        frontDeskBoard(true)
        open("13800000002", "Front1234")
        app.waitUntil("eight flows") { flowTags().size == 8 }

        // The permission is withdrawn meanwhile: the next range fails, and says why.
        frontDeskBoard(false)
        app.click("taskBoard.visit.range.30d")
        app.waitForText("就诊流程明细加载失败，点击重试")
        app.waitForText("当前角色无权查看任务看板")
        app.waitForText("就诊录音统计加载失败，点击重试")

        // Given back, a tap on the flows' error loads the flows and the summary again.
        frontDeskBoard(true)
        app.clickText("就诊流程明细加载失败，点击重试")
        app.waitUntil("nine flows of 30 days") { flowTags().size == 9 }
        waitFor("taskBoard.visit.metric.flowCount", "9")
        assertFalse("就诊流程明细加载失败，点击重试" in app.host.texts())

        // The monthly board's error row retries the same way.
        frontDeskBoard(false)
        pickTab("monthly")
        app.waitForText("重试")
        frontDeskBoard(true)
        app.clickText("重试")
        app.waitForTag("taskBoard.monthly.failingOnly")
    }

    @Test
    fun aSecondPageOfTheFormerFilterStaysOutOfTheNewList() {
        // Twelve more flows today make the last seven days two pages of ten.
        app.state {
            repeat(12) { i ->
                val phone = "1380000%04d".format(i)
                newVisitFlow("t-1", "患者${i + 1}", phone, clinicToday(), "11:%02d".format(i), "复查", "陈医生")
            }
        }
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        app.backend.beforeAnswer = { request ->
            val url = request.requestUrl
            if (url?.encodedPath == "/api/v1/clinic/task-board/visit-recordings/flows" &&
                url.queryParameter("offset") == "10"
            ) {
                asked.countDown()
                release.await()
            }
        }
        val zhaoLei = flowTag("赵磊", today = true)
        try {
            open()
            app.waitUntil("the second page asked for") { flowTags().size == 10 && asked.count == 0L }
            // The status filter changes while that page is on its way.
            app.click("taskBoard.visit.statusFilter")
            app.click("taskBoard.visit.status.evaluating")
            app.waitUntil("only 赵磊's flow of today") { flowTags() == listOf(zhaoLei) }
        } finally {
            release.countDown()
        }
        val settled = System.currentTimeMillis() + 1_500
        app.waitUntil("the former filter's page answered") { System.currentTimeMillis() > settled }
        assertEquals(listOf(zhaoLei), flowTags())
    }
}
