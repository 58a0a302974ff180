/*
 * Tests the doctor–nurse pairing screen's fixed and substitution tabs through AppDriver, signing
 * in as admin and opening the tab before each test. Rows are added straight into backend
 * `pairings` and `staff` state to force paging. Dates are built relative to `today`, so the date
 * rules behave the same whichever day the tests run. Creating, editing and deleting each kind of
 * pairing is checked both on screen and on the objects held in state, including how a new fixed
 * pairing closes the previous one and how deleting it reopens it.
 */
package com.lorvetec.workbench.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.FixedPairing
import standin.backend.StaffMember

@RunWith(RobolectricTestRunner::class)
class PairingsTest {
    private val app = AppDriver()
    /**
     * Read once when the test class is constructed, so every date in a test is measured from the
     * same day.
     */
    private val today = LocalDate.now()
    /**
     * Finds staff by display name within tenant `t-1` only; `first` throws if no one matches.
     */
    private fun staffId(name: String) = app.state { staff.first { it.name == name && it.tenantId == "t-1" }.id }

    @Before
    fun open() {
        app.signIn("13800000001", "Admin1234")
        app.click("root.menu.button")
        app.click("drawer.tab.Pairings")
    }

    @After
    fun close() = app.close()

    /** Scrolls the screen's list to its last row, as a swipe would, until [done] holds. */
    private fun scrollToEndUntil(what: String, done: () -> Boolean) = app.waitUntil(what) {
        // Uses the first node that offers ScrollToIndex as the list. If there is none, or its row
        // count is 0, nothing scrolls and only `done` is checked.
        app.host.allNodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }?.let { list ->
            val count = list.config.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount ?: 0
            // Scrolling to index `count - 1` brings the last row into composition, like a swipe to
            // the bottom.
            if (count > 0) app.host.onUi { list.config[SemanticsActions.ScrollToIndex].action?.invoke(count - 1) }
        }
        done()
    }

    private fun pick(field: String, name: String) {
        app.click(field)
        // Picker rows are tagged by staff id, so the name is resolved through state first.
        app.click("doctorNursePairing.picker.${staffId(name)}")
    }

    @Test
    fun listsFixedPairingsWithFilterAndPaging() {
        app.waitForText("陈医生 · 周护士")
        // Eleven past pairings of another doctor make a second page.
        app.state {
            staff += StaffMember("s-lin", "t-1", "13800000099", "林医生", "医生")
            val nurse = staff.first { it.name == "周护士" }.id
            repeat(11) { i ->
                val from = today.minusYears(i + 2L)
                pairings.fixed += FixedPairing("dnp-old-$i", "t-1", "s-lin", nurse, from, from.plusMonths(6))
            }
        }
        // Leaving and re-entering the fixed tab is how the rows added straight into state are
        // brought onto the screen.
        app.click("doctorNursePairing.tab.Substitution")
        app.click("doctorNursePairing.tab.Fixed")
        scrollToEndUntil("the first of two pages") { "第 1 / 2 页" in app.host.texts() }
        app.click("doctorNursePairing.page.next")
        app.waitForText("第 2 / 2 页")
        scrollToEndUntil("the last row") { app.host.tags().contains("doctorNursePairing.fixed.card.dnp-old-10") }
        assertFalse(
            "ended pairings can't be edited",
            app.host.tags().contains("doctorNursePairing.fixed.edit.dnp-old-10"),
        )

        app.click("doctorNursePairing.fixed.filter")
        pick("doctorNursePairing.filter.doctor", "陈医生")
        app.click("doctorNursePairing.status.active")
        app.click("doctorNursePairing.filter.apply")
        app.waitUntil("only 陈医生's pairing") { "陈医生 · 周护士" in app.host.texts() && "林医生 · 周护士" !in app.host.texts() }
        // With the filter applied, no pager text starting with the page prefix is shown.
        assertFalse(app.host.texts().any { it.startsWith("第 ") })

        app.click("doctorNursePairing.fixed.filter")
        app.click("doctorNursePairing.status.scheduled")
        app.click("doctorNursePairing.filter.apply")
        // No pairing starts in the future, so the scheduled filter yields the empty message.
        app.waitForText("没有符合筛选条件的固定搭配")
    }

    @Test
    fun createsEditsAndDeletesAFixedPairing() {
        app.waitForText("陈医生 · 周护士")
        val start = today.plusDays(10)
        app.click("doctorNursePairing.fixed.add")
        app.waitForText("新增固定搭配")
        assertFalse("no doctor or nurse yet: save is refused", app.isEnabled("doctorNursePairing.editor.save"))
        pick("doctorNursePairing.editor.doctor", "陈医生")
        assertFalse("no nurse yet: save is refused", app.isEnabled("doctorNursePairing.editor.save"))
        pick("doctorNursePairing.editor.nurse", "钱新人")
        // Month 13 makes the date invalid, and saving is refused with the format error.
        app.type("doctorNursePairing.date.开始日期", "2026-13-01")
        app.click("doctorNursePairing.editor.save")
        app.waitForText("日期格式应为 YYYY-MM-DD")
        app.type("doctorNursePairing.date.开始日期", start.toString())
        app.click("doctorNursePairing.editor.save")
        app.waitForText("陈医生 · 钱新人")
        val created = app.state { pairings.fixed.single { it.nurseId == staffId("钱新人") } }
        assertEquals(start, created.from)
        assertEquals(
            "the previous pairing ends the day before",
            start.minusDays(1),
            app.state { pairings.fixed.first { it.id == "dnp-1" }.to },
        )

        app.click("doctorNursePairing.fixed.edit.${created.id}")
        app.waitForText("编辑固定搭配")
        pick("doctorNursePairing.editor.nurse", "周护士")
        app.click("doctorNursePairing.editor.save")
        // `created` is the object held in state, so re-reading its field sees the saved edit.
        app.waitUntil("the edit to be saved") { app.state { created.nurseId } == staffId("周护士") }
        app.waitUntil("the card to show it") { "陈医生 · 钱新人" !in app.host.texts() }

        app.click("doctorNursePairing.fixed.delete.${created.id}")
        app.click("doctorNursePairing.delete.confirm")
        app.waitForText("删除成功")
        assertTrue(app.host.texts().any { "上一条搭配已恢复" in it })
        app.click("doctorNursePairing.notice.confirm")
        // Deletion sets `cancelledAt` on the record instead of removing it from state.
        assertNotNull(app.state { created.cancelledAt })
        assertNull(
            "the previous pairing is open-ended again",
            app.state { pairings.fixed.first { it.id == "dnp-1" }.to },
        )
        app.waitUntil("the card to go") { !app.host.tags().contains("doctorNursePairing.fixed.card.${created.id}") }
    }

    @Test
    fun createsEditsAndDeletesATemporarySubstitution() {
        app.click("doctorNursePairing.tab.Substitution")
        app.waitForText("钱新人 替 周护士")
        app.click("doctorNursePairing.substitution.add")
        app.waitForText("新增临时替班")
        assertFalse("no nurses yet: save is refused", app.isEnabled("doctorNursePairing.editor.save"))
        pick("doctorNursePairing.editor.absent", "钱新人")
        pick("doctorNursePairing.editor.substitute", "周护士")
        app.type("doctorNursePairing.date.开始日期", today.plusDays(20).toString())
        // An end two days before the start must be refused with the ordering error.
        app.type("doctorNursePairing.date.结束日期", today.plusDays(18).toString())
        app.click("doctorNursePairing.editor.save")
        app.waitForText("结束日期不能早于开始日期")
        app.type("doctorNursePairing.date.结束日期", today.plusDays(22).toString())
        app.click("doctorNursePairing.editor.save")
        app.waitForText("周护士 替 钱新人")
        // The card shows the substitution's inclusive date range as start and end joined by the
        // range word.
        app.waitForText("${today.plusDays(20)} 至 ${today.plusDays(22)}")
        val created = app.state { pairings.substitutions.single { it.absentId == staffId("钱新人") } }

        app.click("doctorNursePairing.substitution.edit.${created.id}")
        app.waitForText("编辑临时替班")
        app.type("doctorNursePairing.date.结束日期", today.plusDays(25).toString())
        app.click("doctorNursePairing.editor.save")
        app.waitForText("${today.plusDays(20)} 至 ${today.plusDays(25)}")
        // The edit changes only the end date, which must land on the same state object.
        assertEquals(today.plusDays(25), app.state { created.end })

        app.click("doctorNursePairing.substitution.delete.${created.id}")
        app.click("doctorNursePairing.delete.confirm")
        app.waitForText("已删除临时替班")
        app.click("doctorNursePairing.notice.confirm")
        // Deleting marks who cancelled it, leaving the record in state.
        assertNotNull(app.state { created.cancelledBy })
        app.waitUntil("the card to go") { "周护士 替 钱新人" !in app.host.texts() }
    }

    @Test
    fun switchesBetweenTheTwoTabs() {
        app.waitForText("陈医生 · 周护士")
        app.waitForTag("doctorNursePairing.fixed.add")
        app.click("doctorNursePairing.tab.Substitution")
        app.waitForText("钱新人 替 周护士")
        app.waitForTag("doctorNursePairing.substitution.add")
        // The substitution tab must not still show the fixed pairing's row.
        assertFalse(app.host.texts().contains("陈医生 · 周护士"))
        app.click("doctorNursePairing.tab.Fixed")
        app.waitForText("陈医生 · 周护士")
        app.waitForTag("doctorNursePairing.fixed.filter")
    }
}
