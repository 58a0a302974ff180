/*
 * Exercises the staff module as the admin of clinic t-1: listing, adding, editing with an avatar,
 * and deleting, including a refusal from the server. Each test reaches the list through openStaff,
 * which waits for a known row so later clicks find the list loaded. Each outcome is checked twice:
 * on screen through tags and texts, and in the backend's staff and accounts data through
 * app.state.
 */
package com.lorvetec.workbench.android

import com.lorvetec.workbench.android.api.HopuApiClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffTest {
    private val app = AppDriver()

    @After
    fun close() = app.close()

    /**
     * Signs in as the admin. Waiting for 13800000002's row means the list has arrived before any
     * test acts on it.
     */
    private fun openStaff() {
        app.signIn("13800000001", "Admin1234")
        app.click("root.menu.button")
        app.click("drawer.tab.Staff")
        app.waitForTag("staff.row.13800000002")
    }

    @Test
    fun listsTheClinicsStaff() {
        openStaff()
        val texts = app.host.texts()
        listOf("王院长", "李前台", "赵咨询", "陈医生", "孙销售", "周护士", "吴经理", "钱新人").forEach { assertTrue(it, it in texts) }
        // The other clinic's doctor must be absent, so the list is limited to the signed-in
        // tenant.
        assertFalse("郑医生 works at the other clinic", "郑医生" in texts)
        // The count of 8 matches the eight names checked just above.
        assertTrue("员工总数" in texts && "8" in texts)
        val tags = app.host.tags()
        assertFalse("the signed-in admin can't delete themself", "staff.delete.13800000001" in tags)
        assertTrue("staff.delete.13800000002" in tags)
    }

    @Test
    fun addsAStaffMember() {
        openStaff()
        app.click("staff.add.button")
        app.waitForText("新增员工")
        assertFalse("an empty name and phone can't be sent", app.isEnabled("staffForm.submit.button"))
        app.type("staffForm.name.field", "冯护士")
        assertFalse("an empty phone can't be sent", app.isEnabled("staffForm.submit.button"))
        // A seven-digit phone enables the button but is refused on submit with the format message.
        // The field stays editable for the corrected number.
        app.type("staffForm.phone.field", "1390000")
        app.click("staffForm.submit.button")
        app.waitForText("请输入正确的手机号。")
        app.type("staffForm.phone.field", "13900000011")
        app.click("staffForm.role.护助")
        app.click("staffForm.submit.button")
        app.waitForText("已新增 冯护士，员工可使用手机号验证码登录并设置密码。")
        // The notice's button is pressed before the new row is awaited, as in the edit and delete
        // tests.
        app.click("staff.operation.notice.button")
        app.waitForTag("staff.row.13900000011")
        // No avatar is picked in the form, so the expected avatar key is the one the add path
        // stores by itself.
        val added = app.state { staff.single { it.phone == "13900000011" } }
        assertEquals(
            listOf("t-1", "冯护士", "护助", "CartoonAvatarRabbit"),
            listOf(added.tenantId, added.name, added.role, added.avatarKey),
        )
        // A null password means the new account has none yet, which matches the notice telling the
        // staff member to sign in by SMS code.
        assertTrue(
            "a new account signs in by SMS code first",
            app.state { accounts.getValue("13900000011").password == null },
        )
    }

    @Test
    fun editsAStaffMemberWithAnAvatar() {
        // 李前台 uploads a photo as her avatar on her own phone.
        val avatarUrl = runBlocking {
            // A separate API client signs in with 13800000002's own token. The avatar is therefore
            // changed by that staff member, not by the admin who drives the UI.
            val api = HopuApiClient(app.backend.baseUrl)
            api.setAccessToken(api.passwordLogin("13800000002", "Front1234").accessToken!!)
            val photo = File.createTempFile("avatar", ".png").apply {
                // Uses the test resource when it exists and otherwise the bytes of onePixelPng, so
                // the upload always has a file body.
                writeBytes(javaClass.getResourceAsStream("/avatar.png")?.readBytes() ?: onePixelPng)
            }
            val asset = api.uploadMedia(photo, contentType = "image/png")
            // The returned avatar URL is what the record must still hold after the admin saves the
            // other fields.
            api.updateCurrentStaffAvatar(asset.objectKey!!, asset.publicUrl).avatarUrl!!
        }
        openStaff()
        app.waitForTag("staff.avatar.13800000002")
        app.click("staff.row.13800000002")
        app.waitForText("编辑员工")
        // Typing an empty string clears the name, so the disabled submit can be checked before a
        // new name is entered.
        app.type("staffForm.name.field", "")
        assertFalse("an emptied name can't be sent", app.isEnabled("staffForm.submit.button"))
        app.type("staffForm.name.field", "李前台主管")
        app.click("staffForm.role.咨询")
        app.type("staffForm.wecomUserId.field", "liqiantai")
        app.click("staffForm.submit.button")
        app.waitForText("员工信息已保存")
        app.click("staff.operation.notice.button")
        app.waitForText("李前台主管")
        val edited = app.state { staff.single { it.phone == "13800000002" } }
        assertEquals(
            listOf("李前台主管", "咨询", "liqiantai", avatarUrl),
            listOf(edited.name, edited.role, edited.wecomUserId, edited.avatarUrl),
        )
        assertTrue("the row still shows her photo", "staff.avatar.13800000002" in app.host.tags())
    }

    @Test
    fun deletesAStaffMemberAndShowsARefusal() {
        openStaff()
        app.click("staff.delete.13800000006")
        app.waitForText("确认删除 周护士 吗？删除后该账号将无法继续登录。")
        app.click("staff.delete.confirm.button")
        app.waitForText("已删除 周护士")
        app.click("staff.operation.notice.button")
        // The row can disappear only after the list reloads, so this waits instead of checking at
        // once.
        app.waitUntil("周护士's row to go") { "staff.row.13800000006" !in app.host.tags() }
        // Deleting removes both the staff record and the login account for that phone.
        assertTrue(app.state { staff.none { it.phone == "13800000006" } && "13800000006" !in accounts })
        // Another admin removes 孙销售 while this list still shows her: the server refuses and says why.
        app.state { staff.removeAll { it.phone == "13800000005" } }
        // The row still shows from the earlier load, so this delete reaches the server for a
        // record that is already gone.
        app.click("staff.delete.13800000005")
        app.click("staff.delete.confirm.button")
        app.waitForText("员工不存在或已删除")
        // After the refusal the record is still absent; the failed delete adds nothing back.
        assertNull(app.state { staff.firstOrNull { it.phone == "13800000005" } })
    }

    /**
     * Fallback image bytes used only when the avatar resource is missing; decoded once for each
     * test instance.
     */
    private val onePixelPng = java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==",
    )
}
