/*
 * Drives the patients module end to end through AppDriver. Each test signs in, opens the module
 * from the drawer, acts on nodes by their semantics tags or texts, waits for the UI, and then
 * checks the backend data that app.state exposes. The helpers build on each other: openPatients
 * signs in and waits for the list, openPatient needs a listed card to click, and cards reads
 * whatever card tags the host's tree holds at that moment. A fresh AppDriver is built for each
 * test and closed after it, so no state carries from one test to the next.
 */
package com.lorvetec.workbench.android

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.os.Looper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import standin.backend.PatientRecord
import standin.backend.clinicToday

@RunWith(RobolectricTestRunner::class)
class PatientsTest {
    private val app = AppDriver(screenHeightPx = 7000)

    /**
     * Runs after every test, including failed ones, so the driver is released each time.
     */
    @After
    fun close() = app.close()

    /**
     * Signs in with the admin account and opens the module. It returns only once a seeded card is
     * shown, so callers can click and count cards right away.
     */
    private fun openPatients() {
        app.signIn("13800000001", "Admin1234")
        app.click("root.menu.button")
        app.click("drawer.tab.Patients")
        app.waitForTag("patientCard.李明.button")
    }

    /**
     * The dialog tag alone shows only that the sheet opened. Waiting for the timeline card and the
     * patient's name as well makes sure the detail data has arrived before a test clicks into it.
     */
    private fun openPatient(name: String) {
        app.click("patientCard.$name.button")
        app.waitForTag("patientDetail.dialog")
        app.waitUntil("$name's detail") { "patientDetail.timeline.card" in app.host.tags() && name in app.host.texts() }
    }

    /** Types into the search field and lets its 300 ms debounce pass. */
    private fun search(text: String) {
        app.type("patientList.search.field", text)
        // Advancing the main looper clock by 400 ms takes it past the 300 ms window, so the
        // debounced query is sent before the caller starts waiting for results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /**
     * Keeps the tag order the host reports. Single results are therefore compared as lists, and
     * results with several patients as sets where order is not part of the check.
     */
    private fun cards() = app.host.tags().filter { it.startsWith("patientCard.") && it.endsWith(".button") }

    @Test
    fun searchesAndPagesThePatientList() {
        // Twelve more leads of t-1, so the list takes two pages of 10.
        app.state {
            // n runs from 0 to 11, giving ids p-x0 to p-x11 and 11-digit phones; for example n = 3
            // gives 13700000003. Each record is created the day before the clinic's today. With
            // the 8 seeded patients this makes 20, which fills two pages of 10.
            repeat(12) { n ->
                patients += PatientRecord(
                    "p-x$n",
                    "t-1",
                    "线索客户%02d".format(n),
                    "1370000%04d".format(n),
                    "线索触达",
                    "美团",
                    clinicToday().minusDays(1),
                )
            }
        }
        openPatients()
        // 20 cards can only appear after the list has loaded its second page.
        app.waitUntil("the second page") { cards().size == 20 }
        assertTrue("patientCard.周强.button" in cards())
        // A name search must narrow the list to exactly one card; the phone search below finds
        // another patient by number.
        search("王芳")
        app.waitUntil("the search result") { cards() == listOf("patientCard.王芳.button") }
        search("13900000002")
        app.waitUntil("a search by phone") { cards() == listOf("patientCard.李明.button") }
        // A query that matches nobody shows the empty-state text instead of cards.
        search("没有这个人")
        app.waitForText("没有找到患者")
    }

    @Test
    fun filtersByStageTimeAndTheAdvancedDialog() {
        openPatients()
        // The stage tiles count the clinic's patients; picking one lists only its patients.
        app.click("patientList.stage.P2.button")
        // Only one seeded patient is in stage P2, so the list must hold just that card.
        app.waitUntil("the P2 patients") { cards() == listOf("patientCard.李明.button") }
        // The total tile drops the stage filter; 8 is the full seeded list.
        app.click("patientList.total.button")
        app.waitUntil("all patients again") { cards().size == 8 }
        // Week: only patients created in the last 7 days.
        app.click("patientList.timeMode.button")
        // The week mode keeps patients created in the last 7 days, which is one seeded patient.
        app.click("patientList.timeMode.周新增.button")
        app.waitUntil("this week's patients") { cards() == listOf("patientCard.张晓雨.button") }
        app.click("patientList.total.button")
        app.waitUntil("all patients again") { cards().size == 8 }
        // The advanced dialog: source 美团 matches two patients, with the count on its button; reset clears it.
        app.click("patientList.filter.button")
        app.waitForTag("patientFilter.apply.button")
        app.click("choiceChip.美团")
        // The apply button's text carries the live match count before anything is applied.
        app.waitForText("查看 2 位患者")
        app.click("patientFilter.apply.button")
        // Compared as sets, since the check is on which patients match, not on their order.
        app.waitUntil("the 美团 patients") { cards().toSet() == setOf("patientCard.李明.button", "patientCard.周强.button") }
        app.click("patientList.filter.button")
        // After reset the button count returns to all 8. Closing the dialog then leaves the list
        // at 8 cards as well.
        app.click("patientFilter.reset.button")
        app.waitForText("查看 8 位患者")
        app.click("patientFilter.close.button")
        app.waitUntil("all patients again") { cards().size == 8 }
    }

    @Test
    fun createsAPatient() {
        openPatients()
        app.click("patientList.new.button")
        app.waitForTag("patientCreate.dialog")
        // Both required fields are blank, so submit stays disabled and the hint text shows.
        assertFalse("an empty name and phone can't be sent", app.isEnabled("patientCreate.submit.button"))
        app.waitForText("姓名和手机号为必填项")
        app.type("patientCreate.name.field", "林小满")
        // A name alone still leaves the phone missing, so submit stays disabled.
        assertFalse("an empty phone can't be sent", app.isEnabled("patientCreate.submit.button"))
        app.type("patientCreate.phone.field", "13911112222")
        app.click("choiceChip.女")
        app.click("patientCreate.submit.button")
        app.waitForTag("patientCard.林小满.button")
        // single throws unless exactly one record carries the new name, so this also checks that
        // no duplicate was stored.
        val created = app.state { patients.single { it.name == "林小满" } }
        // Besides the typed phone and the chosen gender, the record must carry tenant t-1 and a
        // stage and source that the form never set.
        assertEquals(
            listOf("t-1", "13911112222", "女", "线索触达", "自然流"),
            listOf(created.tenantId, created.phone, created.gender, created.stage, created.source),
        )
    }

    @Test
    fun saysWhyAPatientWasNotCreated() {
        openPatients()
        app.click("patientList.new.button")
        app.type("patientCreate.name.field", "林小满")
        app.type("patientCreate.phone.field", "13900000002")
        app.click("patientCreate.submit.button")
        // A seeded patient already has this phone (the phone search above finds it). The create is
        // refused with a reason, and the count of records with that number stays at 1.
        app.waitForText("该手机号已有患者档案")
        assertEquals(1, app.state { patients.count { it.phone == "13900000002" } })
    }

    @Test
    fun opensAPatientEditsTheProfileOwnersAndHistory() {
        openPatients()
        openPatient("李明")
        assertTrue("patientDetail.basic.card" in app.host.tags())
        app.waitForTag("patientProfile.externalFacts.tile.basic")
        // The consultant owner.
        app.click("patientDetail.owner.consultant")
        // Picking an owner writes it to the backend record straight away and shows a confirmation
        // text.
        app.click("patientOwnerPicker.option.赵咨询")
        app.waitForText("咨询归属已更新为赵咨询")
        assertEquals("赵咨询", app.state { patients.first { it.name == "李明" }.owner })
        // The profile: a new stage, then its history.
        app.click("patientDetail.edit.button")
        app.waitForTag("patientEdit.dialog")
        app.click("choiceChip.成交排期")
        app.click("patientEdit.save.button")
        // Waits on both the stored stage and the closed dialog, so the history is only opened once
        // the save has fully gone through.
        app.waitUntil("the stage saved") {
            app.state { patients.first { it.name == "李明" }.stage } == "成交排期" &&
                app.host.nodeWithTag("patientEdit.dialog") == null
        }
        app.click("patientDetail.history.stage")
        app.waitForTag("patientFieldHistory.dialog")
        // The history lists the change as old stage → new stage, where the old stage is the seeded
        // one.
        app.waitUntil("the stage change") { app.host.texts().any { it.contains("到院接诊 → 成交排期") } }
        app.click("patientFieldHistory.close.button")
        // A required field left empty can't be saved.
        app.click("patientDetail.edit.button")
        // Clearing the name disables save; the test ends with this edit left unsaved.
        app.type("patientEdit.name.field", "")
        assertFalse(app.isEnabled("patientEdit.save.button"))
    }

    @Test
    fun aConsultantsOwnerPickerListsTheClinicsStaff() {
        // Signs in with a consultant account instead of the admin. The owner picker must still
        // offer the clinic's other staff, and the pick is written to the backend.
        app.signIn("13800000003", "Consult1234")
        app.click("root.menu.button")
        app.click("drawer.tab.Patients")
        openPatient("李明")
        app.click("patientDetail.owner.consultant")
        app.click("patientOwnerPicker.option.王院长")
        app.waitUntil("the new owner") { app.state { patients.first { it.name == "李明" }.owner } == "王院长" }
    }

    @Test
    fun setsAFamilyContact() {
        openPatients()
        openPatient("李明")
        app.click("patientDetail.family.button")
        app.waitForTag("patient-family-sheet")
        // Searches for a relative by name. The relation chip picked below changes the confirm
        // button's text to match.
        app.type("patient-family-search", "王芳")
        app.clickText("搜索")
        app.waitForText("设为母亲")
        // semanticsClick returns whether a node was clicked, and check turns a miss into an
        // IllegalStateException rather than letting the test go on.
        check(app.host.semanticsClick("父亲"))
        app.waitForText("设为父亲")
        check(app.host.semanticsClick("设为父亲"))
        app.waitUntil("the contact saved") { app.state { patients.first { it.name == "李明" }.familyContactId } != null }
        val li = app.state { patients.first { it.name == "李明" } }
        // p-3 is the patient the search found, and the relation picked above is stored with it.
        assertEquals(listOf("p-3", "父亲"), listOf(li.familyContactId, li.familyRelation))
        // The detail shows the contact with the relation in full-width brackets.
        app.waitForText("王芳（父亲）")
    }

    @Test
    fun addsOpensReanalysesAndDeletesAQuickNote() {
        openPatients()
        openPatient("王芳")
        app.click("patientDetail.quickNote.button")
        // Saving with no text and no recording is refused with a prompt, and nothing is stored.
        app.click("quickNote.save.button")
        app.waitForText("请先输入文字或录一段语音")
        app.type("quickNote.text.field", "复诊沟通顺利，意向高，已进入成交排期")
        app.click("quickNote.save.button")
        app.waitUntil("the note saved") { app.state { patientCentre.quickNotes.size } == 1 }
        val note = app.state { patientCentre.quickNotes.single() }
        app.waitForTag("patientDetail.timeline.${note.id}")
        // The note is attached to p-3, and its text moves that patient's stage and intent level.
        assertEquals("p-3", note.patientId)
        assertEquals(
            listOf("成交排期", "高"),
            app.state { patients.first { it.id == "p-3" }.let { listOf(it.stage, it.intentLevel) } },
        )
        // Opened from the timeline: the note and what it changed.
        app.click("patientDetail.timeline.${note.id}")
        app.waitForTag("quickNoteDetail.dialog")
        app.waitForTag("quickNoteDetail.impact.stage")
        // Reanalysing adds an intent-level impact beside the stage impact already shown.
        app.click("quickNoteDetail.reanalyze.button")
        app.waitForTag("quickNoteDetail.impact.intent_level")
        app.click("quickNoteDetail.delete.button")
        // Deleting must both close the note detail and drop its timeline entry; the backend list
        // is then checked to be empty.
        app.waitUntil("the note gone") {
            app.host.nodeWithTag("quickNoteDetail.dialog") == null &&
                app.host.nodeWithTag("patientDetail.timeline.${note.id}") == null
        }
        assertTrue(app.state { patientCentre.quickNotes.isEmpty() })
    }

    @Test
    fun addsAQuickNoteByHoldToTalk() {
        openPatients()
        openPatient("刘洋")
        // The hold-to-talk recorder needs RECORD_AUDIO granted before it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // The source is set on the ShadowAudioRecord class as a whole, so it is cleared in finally
        // to keep it out of later tests.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(
                audioData: ByteArray,
                offsetInBytes: Int,
                sizeInBytes: Int,
                isBlocking: Boolean,
            ): Int {
                // Each read sleeps 20 ms, so chunks arrive over time rather than all at once.
                Thread.sleep(20)
                // Writes 16-bit little-endian samples, low byte first, as a square wave that flips
                // every 40 bytes (20 samples). Bytes 0 to 39 hold 8000 and bytes 40 to 79 hold
                // -8000, and so on. For 8000 the two bytes are 0x40 then 0x1F.
                for (i in 0 until sizeInBytes step 2) {
                    val sample = if ((i / 40) % 2 == 0) 8000 else -8000
                    audioData[offsetInBytes + i] = sample.toByte()
                    audioData[offsetInBytes + i + 1] = (sample shr 8).toByte()
                }
                // Reports the whole requested size as filled, so every read yields a full buffer.
                return sizeInBytes
            }
        })
        try {
            app.click("patientDetail.quickNote.button")
            app.click("quickNote.mode.voice")
            app.click("quickNote.voice.button")
            // Waits until the newest voice stream on the backend holds at least 3 chunks. Only
            // then does the second click stop recording, so audio is known to have been streamed.
            app.waitUntil("chunks sent") {
                app.state { patientCentre.voiceStreams.values.lastOrNull()?.chunks?.size ?: 0 } >= 3
            }
            app.click("quickNote.voice.button")
            app.waitUntil("the words heard") { app.host.texts().any { it.startsWith("语音随手记") } }
            app.click("quickNote.save.button")
            app.waitUntil("the note saved") { app.state { patientCentre.quickNotes.size } == 1 }
            val note = app.state { patientCentre.quickNotes.single() }
            // The note is stored for p-4 with input type voice, and the patient's intent level is
            // updated from the words heard.
            assertEquals(listOf("p-4", "voice"), listOf(note.patientId, note.inputType))
            assertEquals("中", app.state { patients.first { it.id == "p-4" }.intentLevel })
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }

    @Test
    fun opensARecordingFromThePatientTimeline() {
        openPatients()
        openPatient("李明")
        // The recording ids are read off the detail's tags, since the test does not know them in
        // advance.
        app.waitUntil("李明's recordings") { app.host.tags().any { it.startsWith("patientDetail.recording.") } }
        val id = app.host.tags().first { it.startsWith("patientDetail.recording.") }
            .removePrefix("patientDetail.recording.")
        app.click("patientDetail.timeline.$id")
        app.waitForTag("recordingDetail.sheet")
        app.waitUntil("the transcript") { app.host.texts().any { it.startsWith("1. 您好，我是") } }
        assertTrue("李明" in app.host.texts())
        // Its profile impacts are written to the patient.
        app.click("recordingDetail.impacts.apply")
        app.waitForText("画像更新已写入患者档案")
        assertTrue(app.state { recordings.items.first { it.id == id }.impactsApplied })
        // Back to the bound patient.
        app.click("recordingDetail.openPatient")
        app.waitUntil("the recording closed") { app.host.nodeWithTag("recordingDetail.sheet") == null }
        assertTrue("李明" in app.host.texts())
    }

    @Test
    fun opensARecordingsBoundPatientAndEditsIt() {
        app.signIn("13800000001", "Admin1234")
        app.click("root.menu.button")
        app.click("drawer.tab.Recordings")
        app.click("recordingList.range.all.button")
        // Picks, from backend data, an archived recording bound to a given patient, so that its
        // card tag can be built.
        val id = app.state { recordings.items.first { it.state == "已归档" && it.boundPatientName == "王芳" }.id }
        app.click("recordingCard.archived.$id.button")
        app.waitForTag("recordingDetail.openPatient")
        app.click("recordingDetail.openPatient")
        app.waitForTag("patientDetail.dialog")
        app.waitUntil("王芳's detail") { "patientDetail.timeline.card" in app.host.tags() && "王芳" in app.host.texts() }
        // Opening the patient replaces the recording sheet rather than stacking on top of it.
        assertTrue(app.host.nodeWithTag("recordingDetail.sheet") == null)
        // The profile: a new stage, saved to the clinic's record.
        app.click("patientDetail.edit.button")
        app.waitForTag("patientEdit.dialog")
        app.click("choiceChip.成交排期")
        app.click("patientEdit.save.button")
        app.waitUntil("the stage saved") {
            app.state { patients.first { it.name == "王芳" }.stage } == "成交排期" &&
                app.host.nodeWithTag("patientEdit.dialog") == null
        }
        // A required field left empty can't be saved.
        app.click("patientDetail.edit.button")
        app.type("patientEdit.name.field", "")
        assertFalse(app.isEnabled("patientEdit.save.button"))
    }

    /** The assessment mock's report [id] as the stand-in answers it; null once deleted. */
    private fun mockReport(id: String): String? = app.state {
        // Calls the mock's answer directly with a GET for the report path, with no network in
        // between. use closes the response. A 200 yields its body text, and any other code yields
        // null, which is the deleted case. body!! throws if a 200 comes back without a body.
        siteAssessments.mock.answer(Request.Builder().url("http://mock/api/v1/clinic/oral-assessments/$id").build())
            .use { if (it.code == 200) it.body!!.string() else null }
    }

    @Test
    fun opensGeneratesAndDeletesAPatientsAssessment() {
        // The mock's child report, authorised with 李明's phone, becomes his report.
        app.state {
            // A POST to the child report's authorize path, with the patient's phone and a parent
            // relation, binds that report to the patient. Only this side effect matters, so the
            // response is closed unread.
            siteAssessments.mock.answer(
                Request.Builder().url("http://mock/api/v1/clinic/oral-assessments/assessment-child/authorize")
                    .post("""{"phone":"13900000002","phone_relation":"parent"}""".toRequestBody()).build(),
            ).close()
        }
        openPatients()
        // 张晓雨 was assessed at a site but has no report in the mock: the detail says so.
        openPatient("张晓雨")
        app.click("patientDetail.assessment.button")
        // This patient was assessed but the mock has no report for them, so the detail shows a
        // retry message instead of a sheet.
        app.waitForText("暂未获取到评估报告详情，请稍后重试")
        app.click("patientDetail.close.button")
        openPatient("李明")
        app.click("patientDetail.assessment.button")
        app.waitForTag("assessment.report.sheet")
        app.waitForText("测试孩子 的评估报告")
        // The summary sentence with its counts comes from the authorised report's content.
        assertTrue("本次现场共记录 2 个问题，涉及 1 颗牙。" in app.host.texts())
        // A short phone is not authorised.
        app.type("assessment.authorize.phone", "1390")
        app.click("assessment.authorize.button")
        app.waitForText("请输入正确的 11 位手机号")
        app.click("assessment.generate.button")
        // Regeneration counts as done once the button reads the regenerate text and no error node
        // is shown.
        app.waitUntil("the report regenerated") {
            "重新生成" in app.host.texts() && app.host.nodeWithTag("assessment.report.error") == null
        }
        // Deleting removes it from the mock, and the refreshed patient no longer offers it.
        app.click("assessment.delete.button")
        app.waitUntil("the report closed") { app.host.nodeWithTag("assessment.report.sheet") == null }
        // After the delete the mock answers a non-200 code for the report, so mockReport returns
        // null.
        assertNull(mockReport("assessment-child"))
        // The detail refreshes the patient, and without a report the assessment button disappears.
        app.waitUntil("李明 without a report") { app.host.nodeWithTag("patientDetail.assessment.button") == null }
    }
}
