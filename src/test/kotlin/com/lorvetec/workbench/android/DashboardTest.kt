/*
 * Checks the conversion dashboard against the seeded clinic data of tenant `t-1`, reading text
 * from each metric's semantics subtree. One test adds a patient straight into backend state,
 * reopens the dashboard, and expects every derived figure to move. The other turns off a role's
 * `dash.view` permission between two openings and expects the refusal message.
 */
package com.lorvetec.workbench.android

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.PatientRecord
import standin.backend.clinicToday

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    // A tall screen holds the whole dashboard, so every section is composed without scrolling.
    private val app = AppDriver(screenHeightPx = 5000)

    @After
    fun close() = app.close()

    /**
     * Collects every Text value in the subtree under `tag`, depth first in child order. It returns
     * an empty list when no node has the tag.
     */
    private fun textsUnder(tag: String): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            out += n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
            n.children.forEach(::walk)
        }
        app.host.nodeWithTag(tag)?.let(::walk)
        return out
    }

    /**
     * The failure message includes the texts currently found under the tag, so a timeout shows
     * what was there instead.
     */
    private fun waitFor(tag: String, text: String) = app.waitUntil("'$text' in $tag (${textsUnder(tag)})") {
        text in textsUnder(tag)
    }

    private fun openDashboard() {
        app.click("root.menu.button")
        app.click("drawer.tab.Dashboard")
    }

    /**
     * Closing and reopening the module is what makes the dashboard load fresh figures after state
     * changes.
     */
    private fun reopenDashboard() {
        app.click("module.close.转化看板")
        openDashboard()
    }

    @Test
    fun showsTheFiguresOfTheClinicsPatients() {
        app.signIn("13800000001", "Admin1234")
        openDashboard()
        // t-1's eight seeded patients: one per stage, three of them converted (P5–P7).
        waitFor("dashboard.metric.患者总数", "8")
        waitFor("dashboard.metric.成交客户", "3")
        waitFor("dashboard.metric.整体成交率", "38%")
        waitFor("dashboard.stage.P3 未成交跟进", "1 人")
        waitFor("dashboard.dwell.P3 未成交跟进", "18.0 天")
        waitFor("dashboard.source.美团", "2 人 · 成交 0")
        waitFor("dashboard.site.万达广场活动.conversion", "授权 2 · 企微 1 · 建档 1")
        // The second text under the metric node is parsed as this month's count, so the later
        // check works whatever the seed month holds.
        val monthNew = textsUnder("dashboard.metric.本月新增")[1].toInt()

        // A patient from 美团 enters P3 today.
        app.state { patients += PatientRecord("p-new", "t-1", "黄新", "13900009999", "未成交跟进", "美团", clinicToday()) }
        reopenDashboard()
        waitFor("dashboard.metric.患者总数", "9")
        waitFor("dashboard.metric.本月新增", (monthNew + 1).toString())
        // Three converted patients out of nine is 33.3%, shown as 33%, down from 3/8 = 37.5% shown
        // as 38%.
        waitFor("dashboard.metric.整体成交率", "33%")
        waitFor("dashboard.stage.P3 未成交跟进", "2 人")
        // The new patient enters P3 today with zero days of dwell, so the average goes from 18.0
        // to (18 + 0) / 2 = 9.0 days.
        waitFor("dashboard.dwell.P3 未成交跟进", "9.0 天")
        waitFor("dashboard.source.美团", "3 人 · 成交 0")
        assertEquals(9, app.state { patients.count { it.tenantId == "t-1" } })
    }

    @Test
    fun showsTheRefusalOnceTheRoleLosesDashView() {
        fun consultDashView(enabled: Boolean) = app.state {
            // Rewrites tenant `t-1`'s permission list, changing only the consult role's
            // `dash.view` entry and copying the rest unchanged.
            rolePermissions["t-1"] = rolePermissions.getValue("t-1").map {
                if (it.role == "咨询" && it.permKey == "dash.view") it.copy(enabled = enabled) else it
            }
        }
        consultDashView(true)
        app.signIn("13800000003", "Consult1234")
        openDashboard()
        waitFor("dashboard.metric.患者总数", "8")
        // The permission is revoked while the dashboard is already showing, so only the reload
        // after reopening sees the refusal.
        consultDashView(false)
        reopenDashboard()
        app.waitForText("转化看板加载失败：当前角色无权查看转化看板")
    }
}
