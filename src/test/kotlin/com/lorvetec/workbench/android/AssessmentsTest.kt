package com.lorvetec.workbench.android

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        app.waitUntil("the site stopped") { app.state { siteAssessments.sites.first { it.second.name == "阳光小区" }.second.status } == "停用" }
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
        app.click("assessmentFilter.apply.button")
        app.waitForTag("siteAssessment.report.total")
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
}
