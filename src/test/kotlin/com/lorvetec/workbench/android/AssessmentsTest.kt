package com.lorvetec.workbench.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import java.io.IOException
import java.time.Duration
import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssessmentsTest {
    private val app = AppDriver()

    @After
    fun close() = app.close()

    private fun open(tab: String) {
        app.signIn("13800000001", "Admin1234")
        app.click("root.menu.button")
        app.click("drawer.tab.$tab")
    }

    private fun siteNames() = app.state { siteAssessments.sites.filter { it.first == "t-1" }.map { it.second.name } }

    @Test
    fun sitesAreListedCreatedEditedAndDeleted() {
        open("Sites")
        app.waitForTag("siteAssessment.sites.summary")
        app.waitForText("测试社区点位")
        app.click("siteAssessment.create.button")
        app.click("siteEdit.save.button")
        app.waitForText("请输入点位名称")
        app.type("siteEdit.name.field", "阳光小区")
        app.click("siteEdit.save.button")
        app.waitForTag("siteAssessment.site.阳光小区")
        assertTrue(siteNames().contains("阳光小区"))
        app.click("siteAssessment.site.阳光小区")
        app.click("siteEdit.status.停用.button")
        app.click("siteEdit.save.button")
        app.waitUntil("the site stopped") {
            app.state { siteAssessments.sites.first { it.second.name == "阳光小区" }.second.status } == "停用"
        }
        app.click("siteAssessment.site.delete.阳光小区")
        app.click("siteDelete.confirm.button")
        app.waitUntil("the site gone") { "阳光小区" !in siteNames() }
        // A site with reports stays.
        app.click("siteAssessment.site.delete.测试社区点位")
        app.click("siteDelete.confirm.button")
        app.waitForText("该点位已有评估报告，不能删除；请先处理关联的评估报告。")
        assertTrue(siteNames().contains("测试社区点位"))
    }

    @Test
    fun reportsAreSearchedFilteredAndCreated() {
        open("Assessments")
        app.waitForText("共 2 份评估报告")
        app.type("siteAssessment.search.field", "不存在的人")
        app.click("siteAssessment.search.button")
        app.waitForText("共 0 份评估报告")
        app.type("siteAssessment.search.field", "")
        app.click("siteAssessment.filter.button")
        app.click("assessmentFilter.gender.female")
        // Age band 6–12岁: the child (mixed dentition) stays, the five-year-old goes.
        app.click("assessmentFilter.stage.mixed")
        app.click("assessmentFilter.apply.button")
        app.waitForText("共 1 份评估报告")
        // Dates: the last 7 days hold none of the reports; a custom range from October 1st holds it.
        app.click("siteAssessment.filter.button")
        app.click("assessmentFilter.datePreset.近7天")
        app.click("assessmentFilter.apply.button")
        app.waitForText("共 0 份评估报告")
        app.click("siteAssessment.filter.button")
        app.click("assessmentFilter.datePreset.自定义")
        app.click("assessmentFilter.dateFrom")
        val shown = LocalDate.now().minusDays(6).withDayOfMonth(1)
        repeat(((shown.year - 2026) * 12 + shown.monthValue - 10).coerceAtLeast(0)) {
            app.click("patientList.timeRange.previousMonth.button")
        }
        app.click("patientList.timeRange.date.2026-10-01.button")
        app.waitForText("开始 2026-10-01")
        app.click("assessmentFilter.apply.button")
        app.waitForText("共 1 份评估报告")
        app.click("siteAssessment.create.button")
        app.click("assessmentCreate.submit.button")
        app.waitForText("请输入姓名")
        app.type("assessmentCreate.name.field", "小明")
        app.type("assessmentCreate.age.field", "9")
        app.click("assessmentCreate.gender.女")
        app.click("assessmentCreate.submit.button")
        app.waitForTag("siteAssessment.report.小明")
        // Edit: the name changes in the mock's store.
        app.click("siteAssessment.report.edit.小明")
        app.waitForTag("assessmentCreate.name.field")
        app.type("assessmentCreate.name.field", "小明明")
        app.click("assessmentCreate.submit.button")
        app.waitForTag("siteAssessment.report.小明明")
    }

    @Test
    fun aReportIsOpenedAuthorisedAndDeleted() {
        open("Assessments")
        app.waitForTag("siteAssessment.report.测试孩子")
        app.click("siteAssessment.report.测试孩子")
        app.waitForTag("assessment.report.sheet")
        app.click("assessment.report.pdf")
        app.waitForTag("assessment.report.pdf.ready")
        app.click("assessment.authorize.button")
        app.waitForText("请输入正确的 11 位手机号")
        app.type("assessment.authorize.phone", "13900000001")
        app.click("assessment.authorize.button")
        app.waitForText("已授权 13900000001")
        app.click("assessment.delete.button")
        app.click("assessmentDelete.confirm.button")
        app.waitForText("共 1 份评估报告")
    }

    /** The report as the mock's store holds it. */
    private fun storedReport(id: String): JsonObject = app.state {
        siteAssessments.mock.answer(Request.Builder().url("http://mock/api/v1/clinic/oral-assessments/$id").build())
            .use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
    }

    /** Waits while the app's clock runs on (the precheck's pause, the delivery polls). */
    private fun waitWithClock(what: String, done: () -> Boolean) = app.waitUntil(what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        done()
    }

    @Test
    fun aReportIsArchivedAndDeliveredToThePatient() {
        open("Assessments")
        // The card's 完成建档 opens the report with its archive flow.
        app.click("siteAssessment.report.action.测试孩子")
        app.waitForText("完成建档")
        app.type("assessment.archive.phoneField", "1390000")
        app.waitForText("请输入正确的11位手机号")
        assertTrue(!app.isEnabled("assessment.archive.submit"))
        // The phone is prechecked after a pause in typing: this one has a patient already.
        app.type("assessment.archive.phoneField", "13900000002")
        waitWithClock("the precheck") { "该客户已有档案，评估报告将关联到原档案" in app.host.texts() }
        app.click("assessment.archive.submit")
        app.waitForText("添加微信获取报告")
        assertEquals("13900000002", storedReport("assessment-child")["phone"]!!.jsonPrimitive.content)
        assertEquals("patient-existing", storedReport("assessment-child")["patient_id"]!!.jsonPrimitive.content)
        // The delivery is polled: the QR could not be made, so it is made again; the customer scans it
        // and the welcome with the report goes out over WeCom.
        waitWithClock("the failed QR") { app.host.nodeWithTag("assessment.archive.retryQr") != null }
        app.waitForText("二维码暂时无法生成")
        app.click("assessment.archive.retryQr")
        waitWithClock("the report sent") { "报告已发送" in app.host.texts() }
        assertEquals("sent", storedReport("assessment-child")["progress"]!!.jsonPrimitive.content)
        // Back in the report, the delivery bar shows the three steps done.
        app.click("assessment.archive.done")
        app.waitForTag("assessment.detail.deliveryBar")
        waitWithClock("the bar's last step") { "已发送" in app.host.texts() }
    }

    @Test
    fun aSecondTapOnSendWhileSendingSendsNothingMore() {
        app.state { siteAssessments.manualSend += "assessment-child" }
        open("Assessments")
        app.click("siteAssessment.report.action.测试孩子")
        app.type("assessment.archive.phoneField", "13900000001")
        waitWithClock("the precheck") { "将新建客户档案" in app.host.texts() }
        app.click("assessment.archive.submit")
        waitWithClock("the send button") { app.host.nodeWithTag("assessment.archive.send") != null }
        // The staff member taps 立即发送 twice, the second time while the first send is under way.
        app.click("assessment.archive.send")
        app.host.semanticsClickTag("assessment.archive.send")
        app.waitForText("报告已排队发送")
        assertEquals(1, app.state { siteAssessments.sends["assessment-child"] })
    }

    @Test
    fun aFailedEditKeepsItsNewPhotoForTheRetry() {
        open("Assessments")
        app.click("siteAssessment.report.edit.测试孩子")
        app.click("assessmentCreate.addPhoto")
        val picked = File(RuntimeEnvironment.getApplication().filesDir, "tooth.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(app.activity).run {
            receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        app.waitForText("添加照片（2）")
        // The connection drops while the edit is saved.
        app.backend.beforeAnswer = { if (it.method == "PATCH") throw IOException("connection reset") }
        app.click("assessmentCreate.submit.button")
        app.waitForText("保存失败")
        assertTrue("添加照片（2）" in app.host.texts())
        app.backend.beforeAnswer = {}
        app.click("assessmentCreate.submit.button")
        app.waitUntil("the saved photo") { storedReport("assessment-child")["photos"]!!.jsonArray.size == 2 }
    }

    /** Files a report in the mock's store, as a create from another device would. */
    private fun fileReport(name: String) = app.state {
        val body =
            """{"customer_name":"$name","age":"30","capture":{"dentitionStage":"permanent","noIssueConfirmed":true}}"""
        siteAssessments.mock.answer(
            Request.Builder().url("http://mock/api/v1/clinic/oral-assessments").post(body.toRequestBody()).build(),
        ).close()
    }

    /** The rows of the screen's list (its items as the lazy list counts them). */
    private fun listRows() = app.host.allNodes()
        .firstOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        ?.config?.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount ?: 0

    private fun scrollTo(index: Int) = app.host.allNodes()
        .firstOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        ?.let { list -> app.host.onUi { list.config[SemanticsActions.ScrollToIndex].action?.invoke(index) } }

    @Test
    fun aRefreshKeepsTheRowsShown() {
        repeat(10) { fileReport("批量${it + 1}") }
        open("Assessments")
        app.waitForText("共 12 份评估报告")
        app.waitUntil("the first page") { listRows() > 0 }
        val firstPage = listRows()
        // Scrolled to its end, the list loads the next page (its footer's 加载更多 does the same).
        app.waitUntil("the second page") { scrollTo(listRows() - 1); listRows() == firstPage + 1 }
        // Another report arrives meanwhile; generating one refreshes the list, which keeps the 12 rows shown.
        fileReport("批量11")
        app.waitUntil("the last row") {
            scrollTo(listRows() - 1); app.host.nodeWithTag("siteAssessment.report.批量10") != null
        }
        app.click("siteAssessment.report.批量10")
        app.click("assessment.generate.button")
        app.click("assessment.report.close")
        app.waitUntil("the refreshed total") { scrollTo(0); "共 13 份评估报告" in app.host.texts() }
        // The 12 rows stay, with the footer back for the 13th (a first page alone would be 10 rows and the footer).
        assertEquals(firstPage + 2, listRows())
    }
}
