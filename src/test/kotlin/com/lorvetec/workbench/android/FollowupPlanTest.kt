/*
 * Exercises the follow-up plan board and its item sheets through AppDriver on a 3000-pixel-tall
 * screen, after signing in as admin and opening the plans tab from the drawer. Tests filter the
 * day's board by channel, keyword, type, status and date. They open an item to see its draft,
 * contacts, records and analysis, run the primary action for the WeCom, phone and copy channels,
 * and give feedback, reject, reopen and answer an echo. Each action is checked against both the
 * on-screen text or toast and the matching record in backend state.
 */
package com.lorvetec.workbench.android

import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FollowupPlanTest {
    private val app = AppDriver(screenHeightPx = 3000)

    @After
    fun close() = app.close()

    private fun open() {
        app.signIn("13800000001", "Admin1234")
        app.click("root.menu.button")
        app.click("drawer.tab.FollowupPlans")
        // Waiting for card f-1 means the board has loaded before any test acts on it.
        app.waitForTag("followupPlan.card.f-1")
    }

    private fun has(tag: String) = app.host.nodeWithTag(tag) != null
    /**
     * Matches by prefix, so a toast whose text continues past the expected phrase still counts.
     */
    private fun toast(prefix: String) = app.waitUntil("toast $prefix") {
        app.host.texts().any { it.startsWith(prefix) }
    }

    @Test
    fun browsesTheDaysBoard() {
        open()
        app.waitForText("企微 5")
        app.waitForText("手动 1")
        app.click("followupPlan.channel.other")
        // The "other" channel keeps only the phone item f-4, so f-1 must disappear.
        app.waitUntil("only the phone item") { has("followupPlan.card.f-4") && !has("followupPlan.card.f-1") }
        app.click("followupPlan.channel.all")
        app.type("followupPlan.search", "种植")
        app.waitUntil("keyword filter") { has("followupPlan.card.f-1") && !has("followupPlan.card.f-2") }
        // Clearing the keyword before picking a type keeps the two filters from stacking.
        app.type("followupPlan.search", "")
        app.click("followupPlan.type")
        app.click("followupPlan.type.care")
        app.waitUntil("type filter") { has("followupPlan.card.f-3") && !has("followupPlan.card.f-1") }
        app.click("followupPlan.type")
        app.click("followupPlan.type.all")
        app.click("followupPlan.status.done")
        // With status set to done, no item on this day matches and the board shows its empty tag.
        app.waitForTag("followupPlan.empty")
        app.click("followupPlan.status.all")
        app.click("followupPlan.date.next")
        app.waitUntil("tomorrow's board") { has("followupPlan.card.f-7") && !has("followupPlan.card.f-1") }
        app.click("followupPlan.refresh")
        app.waitForText("已刷新")
    }

    @Test
    fun opensAnItemWithItsDraftContactsRecordsAndAnalysis() {
        open()
        app.click("followupPlan.card.f-3")
        app.waitForTag("followupPlan.detail.draftPending")
        // The draft is polled every 4 s while it is being written.
        app.waitUntil("the written draft") {
            // Each check moves the main looper clock on by one second, so the draft poller's timer
            // can fire without a real wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            has("followupPlan.detail.draft")
        }
        // The draft that appears must be recorded in state as written by ai.
        assertEquals("ai", app.state { followups.first { it.id == "f-3" }.draftSource })
        app.waitForTag("followupPlan.detail.contact.f-8")
        app.click("followupPlan.detail.records")
        app.waitForTag("followupRecords.sheet")
        app.waitForText("美白 回访")
    }

    @Test
    fun showsTheVisitAnalysis() {
        open()
        app.type("followupPlan.search", "补牙")
        app.click("followupPlan.card.f-5")
        app.click("followupPlan.detail.visitAnalysisEntry")
        app.waitForTag("followupPlan.visitAnalysis.sheet")
    }

    @Test
    fun sendsThroughWeComDialsAndCopies() {
        open()
        app.click("followupPlan.card.f-1")
        app.click("followupPlan.detail.primary")
        toast("已在企微建好")
        // Exactly one WeCom task is created, and it is for f-1.
        assertEquals(listOf("f-1"), app.state { weComTasks.map { it.itemId } })
        // Sending stamps `sentAt` on the item, so the field becomes non-empty.
        assertTrue(app.state { followups.first { it.id == "f-1" }.sentAt.isNotEmpty() })
        app.click("followupPlan.detail.sheet.gap")
        app.type("followupPlan.search", "拔牙")
        app.click("followupPlan.card.f-4")
        app.click("followupPlan.detail.primary")
        // Robolectric records the started activity instead of launching a dialer, so the intent
        // can be inspected directly.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        // The dial URI is built from the phone of the patient that f-4 points to.
        assertEquals(
            "tel:" + app.state { patients.first { p -> p.id == followups.first { it.id == "f-4" }.patientId }.phone },
            started.dataString,
        )
        app.click("followupPlan.detail.sheet.gap")
        app.type("followupPlan.search", "补牙")
        app.click("followupPlan.card.f-5")
        app.click("followupPlan.detail.primary")
        app.waitForText("文案已复制")
    }

    @Test
    fun givesFeedbackRejectsReopensAndAnswersTheEcho() {
        open()
        app.click("followupPlan.card.f-4.feedback")
        app.waitForTag("followupPlan.feedback.submit")
        // Submit stays disabled until a result option is chosen.
        assertFalse("no result chosen yet", app.isEnabled("followupPlan.feedback.submit"))
        app.click("followupPlan.feedback.option.联系上了，挺好")
        app.click("followupPlan.feedback.submit")
        app.waitForText("这一轮跟完了")
        assertEquals("done", app.state { followups.first { it.id == "f-4" }.status })

        app.click("followupPlan.card.f-4")
        app.click("followupPlan.action.重新打开这一轮")
        app.waitForText("这一轮已重新打开")
        assertEquals("pending", app.state { followups.first { it.id == "f-4" }.status })

        app.click("followupPlan.card.f-2")
        app.click("followupPlan.detail.reject")
        app.click("followupPlan.reject.other")
        app.click("followupPlan.reject.submit")
        // Choosing the "other" reason without a note is refused with a prompt, and the item is not
        // yet rejected.
        app.waitForText("选了「其他原因」要写一句为什么")
        app.type("followupPlan.reject.note", "患者已经来过了")
        app.click("followupPlan.reject.submit")
        // The confirmation says a rejected item counts as neither followed up nor missed.
        app.waitForText("已收掉：其他原因。这一条不算跟完，也不算漏跟")
        assertEquals("rejected", app.state { followups.first { it.id == "f-2" }.status })

        app.click("followupPlan.echo.f-8.asked_doctor")
        app.waitForText("已记下，并提醒前台转告医生")
        // The echo answer is stored on item f-8 under its key `asked_doctor`.
        assertEquals("asked_doctor", app.state { followups.first { it.id == "f-8" }.echoAnswer })
    }

    @Test
    fun batchSendsForTheDateAndType() {
        open()
        app.click("followupPlan.batch.open")
        app.waitForTag("followupPlan.batch.group.red")
        app.waitForTag("followupPlan.batch.skipped")
        // The button tag includes the count of 3, matching the three items the batch sheet offers.
        app.click("followupPlan.action.建 3 条群发任务")
        toast("已建 3 条群发任务")
        // The batch creates tasks for f-1, f-2 and f-6 only; the skipped section's items get none.
        assertEquals(setOf("f-1", "f-2", "f-6"), app.state { weComTasks.map { it.itemId }.toSet() })
    }
}
