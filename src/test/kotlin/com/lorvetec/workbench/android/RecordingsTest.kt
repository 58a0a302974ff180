/*
 * Drives the recordings module through AppDriver. A @Before step signs in as admin and opens the
 * module, and each test then works the list, its state filters and the recording detail sheet by
 * semantics tags. Results are checked against the backend records read through app.state. Expected
 * counts and texts are computed from that same data rather than written out, so they follow
 * whatever the seed holds. Time-driven behaviour is moved along by advancing the main looper
 * clock, and scrolling goes through the list's ScrollToIndex semantics action.
 */
package com.lorvetec.workbench.android

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.lorvetec.workbench.android.ui.recordingOverviewDurationText
import standin.backend.addRecording
import standin.backend.clinicToday

@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
    private val app = AppDriver(screenHeightPx = 4000)

    /**
     * Runs before each test, so every test starts on the recordings list signed in as the admin.
     */
    @Before
    fun open() {
        app.signIn("13800000001", "Admin1234")
        app.click("root.menu.button")
        app.click("drawer.tab.Recordings")
    }

    @After
    fun close() = app.close()

    private fun texts() = app.host.texts()
    /**
     * Takes the first record matching both state and owner, in the order the backend list holds
     * them.
     */
    private fun recordingId(state: String, owner: String) = app.state {
        recordings.items.first { it.state == state && it.owner == owner }.id
    }
    /** Scrolls the screen's list to its last row, as a swipe would, until [done] holds. */
    private fun scrollToEndUntil(what: String, done: () -> Boolean) = app.waitUntil(what) {
        // Each poll finds the first scrollable node, reads its row count from CollectionInfo, and
        // scrolls to the last row on the UI thread. Reaching the end loads the next page, so
        // repeated polls walk forward one page at a time until done holds. With no row count, a
        // poll only checks done.
        app.host.allNodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }?.let { list ->
            val count = list.config.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount ?: 0
            if (count > 0) app.host.onUi { list.config[SemanticsActions.ScrollToIndex].action?.invoke(count - 1) }
        }
        done()
    }

    /**
     * Advances the main looper clock, so work posted there with a delay gets to run.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun listShowsOverviewStatesArchivePagesAndLiveUpdates() {
        // Today's overview: the recordings of today in clinic t-1, with total and average duration.
        val today = app.state {
            recordings.items.filter { it.tenantId == "t-1" && it.recordedAt.toLocalDate() == clinicToday() }
        }
        val total = today.sumOf { it.durationSeconds }
        // recordingOverviewDurationText formats the summed seconds the way the screen does, so the
        // text check matches its wording.
        app.waitUntil("today's overview") {
            "${today.size}条" in texts() && recordingOverviewDurationText(total) in texts()
        }
        app.waitForText("暂无已归档录音")
        // The archive over all time: 25 recordings, ten a page, loaded as the list reaches its end.
        app.click("recordingList.range.all.button")
        val all = app.state { recordings.items.filter { it.tenantId == "t-1" } }
        app.waitForText("${all.size}条")
        app.waitForText(recordingOverviewDurationText(all.sumOf { it.durationSeconds }))
        // The last archived record in the backend list is taken as the oldest. Finding its card
        // therefore means all three pages have loaded.
        val oldest = app.state { recordings.items.last { it.state == "已归档" }.id }
        scrollToEndUntil("the oldest archived recording, on the third page") {
            app.host.nodeWithTag("recordingCard.archived.$oldest.button") != null
        }
        // Scrolls back to the first row before switching to the pending filter.
        app.host.allNodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }.let { list ->
            app.host.onUi { list.config[SemanticsActions.ScrollToIndex].action?.invoke(0) }
        }
        // Pending claims: three, then a fourth as soon as the stand-in reports a new upload.
        app.click("recordingList.state.待认领.button")
        app.waitForText("关键词匹配 · 李明")
        assertTrue(texts().none { it == "关键词匹配 · 周强" })
        // Adds a new pending upload, one minute old, matched to a patient not yet listed.
        app.state { addRecording("待认领", "赵咨询", minutesAgo = 1, durationSeconds = 95, matchedPatient = "周强") }
        // Each poll advances the clock by 1 s, so the new match must appear through time passing
        // alone, with no user action.
        app.waitUntil("the new upload listed") { advance(1); "关键词匹配 · 周强" in texts() }
    }

    @Test
    fun quickConfirmClaimsAMatchedPendingRecording() {
        app.click("recordingList.state.待认领.button")
        val id = recordingId("待认领", "王院长")
        // Quick confirm claims the recording with its suggested patient and scene and moves it to
        // the analysing state.
        app.click("recordingCard.quickConfirm.$id.button")
        app.waitUntil("the claim on the stand-in") {
            app.state { recordings.items.first { it.id == id }.state } == "分析中"
        }
        app.state {
            val r = recordings.items.first { it.id == id }
            assertEquals("李明", r.boundPatientName)
            assertEquals("P2 咨询面谈", r.scene)
        }
        app.waitUntil("the claimed card leaving the pending list") {
            app.host.nodeWithTag("recordingCard.quickConfirm.$id.button") == null
        }
    }

    @Test
    fun archivePagesLoadOverASlowNetwork() {
        // Every backend answer waits 300 ms first, so paging must still reach the third page when
        // responses are slow.
        app.backend.beforeAnswer = { Thread.sleep(300) }
        app.click("recordingList.range.all.button")
        val oldest = app.state { recordings.items.last { it.state == "已归档" }.id }
        scrollToEndUntil("the oldest archived recording, on the third page") {
            app.host.nodeWithTag("recordingCard.archived.$oldest.button") != null
        }
    }

    @Test
    fun aRecordingLeavesTheAnalysingListWhenItsAnalysisEnds() {
        app.click("recordingList.state.待认领.button")
        val id = recordingId("待认领", "王院长")
        app.click("recordingCard.quickConfirm.$id.button")
        app.waitUntil("the claim") { app.state { recordings.items.first { it.id == id }.state } == "分析中" }
        app.click("recordingList.state.分析中.button")
        app.waitForTag("recordingCard.analyzing.$id.button")
        app.waitUntil("the archived recording gone from 分析中") {
            // Each poll advances the clock 1 s until the analysis ends. The card then drops out of
            // the analysing list and the record is archived.
            advance(1)
            app.host.nodeWithTag("recordingCard.analyzing.$id.button") == null
        }
        assertEquals("已归档", app.state { recordings.items.first { it.id == id }.state })
    }

    @Test
    fun recordingPlaysSeeksPagesRetranscribesAndAppliesImpacts() {
        app.click("recordingList.range.all.button")
        // The newest archived recording with more than one transcript page (30 lines).
        val id = app.state { recordings.items.first { it.state == "已归档" && it.durationSeconds >= 372 }.id }
        val url = "${app.backend.baseUrl}/api/v1/clinic/recordings/$id/audio"
        val durationMs = app.state { recordings.items.first { it.id == id }.durationSeconds } * 1000
        // ShadowMediaPlayer needs media info registered for this exact audio URL, with the
        // duration in milliseconds and a preparation delay of 0. For example, a 400 s recording
        // gives 400000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        app.click("recordingCard.archived.$id.button")
        app.waitForTag("recordingDetail.sheet")
        // Playback: play, then a tapped transcript line moves the player to its second.
        app.click("audioPlayback.recording-playback-audio.play")
        app.waitForText("暂停")
        app.waitForText("5. 我们先拍个片子看看牙根的情况。")
        app.clickText("5. 我们先拍个片子看看牙根的情况。")
        advance(1)
        app.waitUntil("the player at 00:24") { texts().any { it.startsWith("00:24 /") } }
        // The transcript: 20 lines from the detail, then the next page from the stand-in.
        assertTrue(texts().none { it.startsWith("21. ") })
        app.click("recordingDetail.transcript.more")
        app.waitUntil("the second transcript page") { texts().any { it.startsWith("21. ") } }
        // Retranscribing with three speakers.
        app.click("recordingDetail.speakers.3")
        app.click("recordingDetail.retranscribe")
        app.waitForText("已按 3 位说话人重新转写")
        assertEquals(3, app.state { recordings.items.first { it.id == id }.speakerCount })
        // Profile impacts: listed as waiting, then written to the patient.
        app.waitForText("意向项目：种植牙")
        app.click("recordingDetail.impacts.apply")
        app.waitForText("画像更新已写入患者档案")
        assertTrue(app.state { recordings.items.first { it.id == id }.impactsApplied })
    }

    @Test
    fun bindsAPendingRecordingToAFoundPatientOrANewOne() {
        app.click("recordingList.state.待认领.button")
        val id = recordingId("待认领", "陈医生")
        app.click("recordingCard.claim.$id.button")
        app.waitForTag("recordingRebind.submit")
        // Nothing chosen yet: the dialog says what is missing.
        app.click("recordingRebind.submit")
        // Submitting with no patient chosen shows what is missing and binds nothing.
        app.waitForText("请先搜索并选择要绑定的患者")
        app.type("recordingRebind.search.field", "王芳")
        app.click("recordingRebind.search.button")
        // p-3 is the patient the search returns.
        app.click("recordingRebind.patient.p-3")
        app.click("recordingRebind.scene.P3 未成交回访.button")
        app.click("recordingRebind.submit")
        app.waitUntil("the binding on the stand-in") {
            app.state { recordings.items.first { it.id == id }.boundPatientId } == "p-3"
        }
        assertEquals("P3 未成交回访", app.state { recordings.items.first { it.id == id }.scene })

        // Another pending recording, for a patient the clinic does not have yet.
        app.click("recordingList.state.待认领.button")
        val other = recordingId("待认领", "赵咨询")
        app.click("recordingCard.claim.$other.button")
        app.click("recordingRebind.create.toggle")
        app.type("recordingRebind.create.name", "何新")
        app.type("recordingRebind.create.phone", "1390000")
        app.click("recordingRebind.create.submit")
        // A 7-digit phone is refused before anything is created. The 11-digit phone then creates
        // the patient in tenant t-1 and binds it.
        app.waitForText("请输入正确的 11 位手机号")
        app.type("recordingRebind.create.phone", "13900001234")
        app.click("recordingRebind.create.submit")
        app.waitUntil("the new patient bound") {
            app.state { recordings.items.first { it.id == other }.boundPatientName } == "何新"
        }
        app.state {
            val patient = patients.first { it.name == "何新" }
            assertEquals("13900001234", patient.phone)
            assertEquals("t-1", patient.tenantId)
        }
    }

    @Test
    fun opensARecordingFromATaskEvidenceAtItsSegment() {
        // 孙丽's follow-up (task-6, done) met its last talk point, "提醒复诊": the evidence is the last line of her
        // latest recording, past the detail's first 20 lines.
        app.state {
            addRecording(
                "已归档",
                "王院长",
                minutesAgo = 60,
                durationSeconds = 400,
                scene = "P6 术后回访",
                matchedPatient = "孙丽",
            )
        }
        // Closes the recordings module before going to tasks through the drawer.
        app.click("module.close.录音管理")
        app.click("root.menu.button")
        app.click("drawer.tab.Tasks")
        app.click("todo.status.Completed")
        app.click("todo.task.completion.task-6")
        // The completion view shows the evidence's position in the recording before it is opened.
        app.waitForText("定位到录音 02:54")
        app.click("aiTask.completion.evidence.pt-task-6-1")
        app.waitForTag("recordingDetail.sheet")
        // The sheet title must name the task's patient; Text holds a list, so it is joined into
        // one string.
        assertEquals(
            "孙丽",
            app.host.nodeWithTag("recordingDetail.title")?.config?.getOrNull(SemanticsProperties.Text)?.joinToString(),
        )
        app.waitForText("30. 最近右下后牙咬东西有点疼。")
        app.waitUntil("the player at the segment") { texts().any { it.startsWith("02:54 /") } }
    }
}
