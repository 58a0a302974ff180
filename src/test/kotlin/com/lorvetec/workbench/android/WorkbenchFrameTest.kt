/*
 * Robolectric tests that drive the workbench app through AppDriver: sign in with a phone and
 * password, click elements by tag, type into fields, then wait for a tag or text to show. Where
 * the UI reports a saved change, the test also reads the backend data through app.state and checks
 * it, so a message alone does not pass. Each test gets its own driver, closed after it;
 * signInAndOpen runs sign-in, the menu button and one drawer entry in that order.
 */
package com.lorvetec.workbench.android

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkbenchFrameTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh driver.
     */
    private val app = AppDriver()

    @After
    fun close() = app.close()

    private fun signInAndOpen(phone: String, password: String, drawerEntry: String) {
        app.signIn(phone, password)
        app.click("root.menu.button")
        app.click(drawerEntry)
    }

    @Test
    fun movesBetweenTheModulesTheRoleMaySee() {
        app.signIn("13800000006", "Nurse1234")
        app.click("root.menu.button")
        // The role's permissions arrive after the drawer first shows: the nurse role has no dash.view.
        app.waitUntil("the patients entry to come") { app.host.tags().contains("drawer.tab.Patients") }
        assertFalse(app.host.tags().contains("drawer.tab.Dashboard"))
        app.click("drawer.tab.Patients")
        app.waitForText("患者中心")
        app.click("module.close.患者中心")
        app.waitForTag("root.menu.button")
    }

    @Test
    fun listsNoPermissionKeyedModuleBeforeTheRolesPermissionsHaveLoaded() {
        app.signIn("13800000005", "Sales1234")
        // Sign-in must finish before the lock is taken; inside it the drawer may list Chat but not
        // the permission-keyed Staff entry.
        app.waitForTag("root.menu.button")
        // While the test holds the stand-in's state, it answers nothing: the role's permissions have not loaded.
        synchronized(app.backend.state) {
            app.click("root.menu.button")
            app.waitForTag("drawer.tab.Chat")
            assertFalse(app.host.tags().contains("drawer.tab.Staff"))
        }
    }

    @Test
    fun switchesClinic() {
        app.signIn("13800000007", "Multi1234")
        // This account chooses a tenant at sign-in; starting on t-1 makes the later pick of t-2 a
        // real switch.
        app.click("login.tenant.t-1")
        app.click("root.menu.button")
        app.click("drawer.tenant.switch")
        app.click("tenantSwitch.item.t-2")
        app.waitForText("好普口腔·东城店")
        // The last token value is read as the current session's staff id, whose record must now
        // carry tenant t-2.
        val staffId = app.state { tokens.values.last() }
        assertEquals("t-2", app.state { staff.first { it.id == staffId }.tenantId })
    }

    @Test
    fun changesThePassword() {
        signInAndOpen("13800000003", "Consult1234", "drawer.settings")
        app.type("settings.password.old", "Consult1234")
        app.type("settings.password.new", "Consult5678")
        // The confirmation differs on purpose: the mismatch message must appear before the retry
        // with the matching value.
        app.type("settings.password.confirm", "Consult0000")
        app.click("settings.password.submit")
        app.waitForText("两次输入的新密码不一致")
        app.type("settings.password.confirm", "Consult5678")
        app.click("settings.password.submit")
        app.waitForText("密码已修改")
        assertEquals("Consult5678", app.state { accounts.getValue("13800000003").password })
    }

    @Test
    fun resetsThePasswordWithAnSmsCode() {
        signInAndOpen("13800000005", "Sales1234", "drawer.settings")
        app.click("settings.password.forgot")
        app.click("settings.reset.sendCode")
        app.waitUntil("the code") { app.state { loginCodes.containsKey("13800000005") } }
        // The code is taken from the backend's loginCodes once it is there, as a user would read
        // it from the SMS.
        app.type("settings.reset.code", app.state { loginCodes.getValue("13800000005") })
        app.type("settings.reset.new", "Sales5678")
        app.type("settings.reset.confirm", "Sales5678")
        app.click("settings.reset.submit")
        app.waitForText("密码已重置")
        assertEquals("Sales5678", app.state { accounts.getValue("13800000005").password })
    }

    @Test
    fun changesTheAvatar() {
        signInAndOpen("13800000001", "Admin1234", "drawer.settings")
        app.click("settings.avatar.change")
        app.click("settings.avatar.preset.CartoonAvatarFox")
        app.waitUntil("the avatar to be saved") {
            app.state { staff.first { it.phone == "13800000001" }.avatarKey } == "CartoonAvatarFox"
        }
        app.waitUntil("the avatar dialog to close") { !app.host.tags().contains("settings.avatar.dialog") }
    }

    @Test
    fun signsOut() {
        signInAndOpen("13800000002", "Front1234", "drawer.settings")
        app.click("settings.logout")
        app.waitForTag("login.submit")
        // After a restart the login screen must come back, so the sign-out was not undone by a
        // saved session.
        app.restart()
        app.waitForTag("login.submit")
        assertTrue(app.host.texts().contains("密码登录"))
    }
}
