/*
 * Drives the sign-in screen through AppDriver against its in-process backend. It covers password
 * sign-in after a refused attempt, SMS-code sign-in that sets a first password, choosing among
 * several clinics, and a stored session that is restored and then refused. Each test uses its own
 * driver, which is closed after the test. What the UI sent is checked in the backend's accounts,
 * codes and tokens, read through app.state.
 */
package com.lorvetec.workbench.android

import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh driver and backend,
     * and no sign-in carries over.
     */
    private val app = AppDriver()

    @After
    fun close() = app.close()

    @Test
    fun signsInWithPhoneAndPassword() {
        assertFalse("an empty form can't be sent", app.isEnabled("login.submit"))
        app.signIn("13800000002", "wrong-password")
        app.waitForText("手机号或密码错误")
        assertTrue("a refused sign-in keeps the phone for a retry", "13800000002" in app.host.texts())
        app.signIn("13800000002", "Front1234")
        app.waitForText("好普口腔·中心店")
        assertTrue(app.host.tags().contains("root.menu.button"))
    }

    @Test
    fun signsInWithSmsCodeAndSetsTheFirstPassword() {
        app.clickText("验证码登录")
        app.type("login.field.请输入手机号", "13800000009")
        val sent = CountDownLatch(1)
        // The hook holds back only the code request's answer until the latch is counted down, so
        // the button can be checked while that request is still running. Every other path answers
        // at once.
        app.backend.beforeAnswer = { if (it.path == "/api/v1/auth/clinic/code/request") sent.await() }
        app.click("login.sendCode.button")
        app.waitForText("发送中")
        assertFalse("the code can't be sent twice while the request runs", app.isEnabled("login.sendCode.button"))
        // Releasing the answer lets the request finish. The new-password field then appears, which
        // shows the code was accepted and the countdown has begun.
        sent.countDown()
        app.waitForTag("login.field.至少8位，包含数字和字母")
        assertFalse("the code can't be sent again during the countdown", app.isEnabled("login.sendCode.button"))
        assertTrue("the countdown shows its seconds", "60秒" in app.host.texts())
        // The code is read from the backend's issued codes for this phone, so no real SMS is
        // needed.
        val code = app.state { loginCodes.getValue("13800000009") }
        app.type("login.field.请输入验证码", code)
        app.type("login.field.至少8位，包含数字和字母", "abcdefgh")
        app.type("login.field.请再次输入新密码", "abcdefgh")
        app.click("login.submit")
        // An eight-letter password with no digit is refused first, so the weak-password path is
        // checked before the accepted one.
        app.waitForText("密码需要同时包含数字和字母，且不能使用简单弱密码")
        app.type("login.field.至少8位，包含数字和字母", "Newbie2024")
        app.type("login.field.请再次输入新密码", "Newbie2024")
        app.click("login.submit")
        app.waitForText("好普口腔·中心店")
        assertEquals("Newbie2024", app.state { accounts.getValue("13800000009").password })
    }

    @Test
    fun choosesTheClinicWhenTheAccountBelongsToSeveral() {
        app.signIn("13800000007", "Multi1234")
        app.waitForTag("login.tenant.t-2")
        assertTrue(app.host.tags().contains("login.tenant.t-1"))
        app.click("login.tenant.t-2")
        app.waitForText("好普口腔·东城店")
        // single() fails if this sign-in left more than one token. The token's value is then
        // matched against a staff id to find the chosen clinic.
        val staffId = app.state { tokens.values.single() }
        assertEquals("t-2", app.state { staff.first { it.id == staffId }.tenantId })
    }

    @Test
    fun restoresTheStoredSessionAndSignsOutWhenTheServerRefusesIt() {
        app.signIn("13800000004", "Doctor1234")
        app.waitForText("好普口腔·中心店")
        // The restart keeps the stored session, so the clinic title comes back without the login
        // form.
        app.restart()
        app.waitForText("好普口腔·中心店")
        assertFalse(app.host.tags().contains("login.submit"))
        // Revoking the tokens on the backend makes the next restart's session check fail. That
        // sends the app back to the login form with the expiry message.
        app.state { revokeTokensOf("13800000004") }
        app.restart()
        app.waitForText("登录已失效，请重新登录")
        assertTrue(app.host.tags().contains("login.submit"))
    }
}
