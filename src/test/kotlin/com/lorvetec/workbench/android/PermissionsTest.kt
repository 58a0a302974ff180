/*
 * Checks that the role-permission matrix an admin saves drives the front-desk role's drawer. The
 * front-desk account first sees the recordings module and no dashboard. The admin then grants the
 * dashboard, removes recordings and saves. After logging back in, the front desk sees the reverse.
 */
package com.lorvetec.workbench.android

import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private val app = AppDriver()

    @After
    fun close() = app.close()

    /**
     * getValue throws if tenant t-1 has no matrix, and single throws unless exactly one front-desk
     * row has the key.
     */
    private fun frontDesk(key: String) = app.state {
        rolePermissions.getValue("t-1").single { it.role == "前台" && it.permKey == key }.enabled
    }

    // Opens the drawer and waits for the modules the role's permissions give once they have loaded.
    private fun openDrawerShowing(dashboard: Boolean) {
        app.click("root.menu.button")
        // The two modules flip together: with dashboard true the dashboard tab must show and
        // recordings must not, and the reverse holds for false.
        app.waitUntil("the drawer to show the role's modules") {
            val tags = app.host.tags()
            ("drawer.tab.Dashboard" in tags) == dashboard && ("drawer.tab.Recordings" in tags) != dashboard
        }
    }

    @Test
    fun savesTheRoleMatrixAndTheRolesDrawerFollows() {
        app.signIn("13800000002", "Front1234")
        openDrawerShowing(dashboard = false)
        app.click("drawer.settings")
        app.click("settings.logout")

        app.signIn("13800000001", "Admin1234")
        app.click("root.menu.button")
        app.click("drawer.tab.Permissions")
        app.waitForTag("permissionSwitch.转化看板.前台.button")
        // The default grid shows until the clinic's matrix has loaded and replaced it; the spinner tells when.
        app.waitUntil("the matrix to load") {
            // Any node with progress info means the matrix is still loading. Toggles clicked
            // before it loads would be replaced along with the default grid.
            app.host.allNodes().none { SemanticsProperties.ProgressBarRangeInfo in it.config }
        }
        assertFalse("nothing to save yet", app.isEnabled("permission.save.button"))
        assertFalse("the admin column is fixed", app.isEnabled("permissionSwitch.转化看板.管理员.button"))
        app.click("permissionSwitch.转化看板.前台.button")
        app.click("permissionSwitch.录音管理.前台.button")
        app.click("permission.save.button")
        // The two clicks above turned dash.view on and rec.view off for the front desk.
        app.waitUntil("the matrix to be saved") { frontDesk("dash.view") && !frontDesk("rec.view") }
        app.waitUntil("the save button to settle") { !app.isEnabled("permission.save.button") }
        assertEquals(
            "the other roles keep theirs",
            true,
            app.state {
                rolePermissions.getValue("t-1").single { it.role == "护助" && it.permKey == "rec.view" }.enabled
            },
        )

        app.click("module.close.权限管理")
        app.click("root.menu.button")
        app.click("drawer.settings")
        app.click("settings.logout")
        app.signIn("13800000002", "Front1234")
        openDrawerShowing(dashboard = true)
        app.click("drawer.tab.Dashboard")
        app.waitForTag("module.close.转化看板")
    }
}
