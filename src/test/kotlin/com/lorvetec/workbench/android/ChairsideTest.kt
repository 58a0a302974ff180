package com.lorvetec.workbench.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.ChairsideRecord
import standin.backend.TaskRecord
import standin.backend.chairsidePng
import standin.backend.clinicToday

/**
 * The full-mouth jobs, from the Tasks and Patients modules: chairside capture, the doctor's confirmation and report,
 * the record sheet.
 */
@RunWith(RobolectricTestRunner::class)
class ChairsideTest {
    private val app = AppDriver(screenHeightPx = 2400)

    @After
    fun close() = app.close()

    private val activity: Activity get() = app.activity

    private fun shows(text: String) = text in app.host.texts()
    private fun task(id: String): TaskRecord = app.state { tasks.first { it.id == id } }
    private fun record(flowId: String): ChairsideRecord = app.state { chairside.records.first { it.flowId == flowId } }
    private fun doctorId() = app.state { staff.first { it.name == "陈医生" && it.tenantId == "t-1" }.id }

    private fun openModule(tab: String, ready: String) {
        app.click("root.menu.button")
        app.click("drawer.tab.$tab")
        app.waitForTag(ready)
    }

    /** The Tasks module searched for [patient], scrolled until the row tagged [tag] is composed. */
    private fun findTask(patient: String, tag: String) {
        app.type("todo.search", patient)
        app.click("todo.search.submit")
        var index = 0
        app.waitUntil(tag) {
            app.host.nodeWithTag(tag) != null || false.also {
                app.host.nodeWithTag("todo.list")?.let { list ->
                    val count = list.config.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount ?: 0
                    if (count > 0) app.host.onUi {
                        list.config[SemanticsActions.ScrollToIndex].action?.invoke(index++ % count)
                    }
                }
            }
        }
    }

    private fun addTask(id: String, title: String, kind: String, patient: String, flowId: String?) = app.state {
        tasks += TaskRecord(
            id,
            "t-1",
            title,
            kind,
            "full_mouth",
            "pending",
            staff.first { it.name == "陈医生" && it.tenantId == "t-1" }.id,
            patient,
            patients.first { it.name == patient }.medicalRecordNo,
            visitFlowId = flowId,
            due = clinicToday(),
        )
    }

    // What the photo picker or the camera app hands back for the pending activity-result request.
    private fun answerPendingRequest(data: Intent?): Intent {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        return request.intent
    }

    @Test
    fun confirmsACaptureWithNoIssueInsteadOfPhotos() {
        app.signIn("13800000001", "Admin1234")
        openModule("Tasks", "todo.list")
        findTask("李明", "todo.task.intraoral.task-27")
        app.click("todo.task.intraoral.task-27")
        app.waitForTag("chairside.noissue")
        app.clickText("这张没有问题")
        app.click("chairside.noissue.confirm")
        app.waitUntil("the capture confirmed without issues") {
            record("vf-1").noIssue && record("vf-1").findings.isEmpty()
        }
        // The report goes to the doctor as with a submitted capture.
        app.waitForText("核对全口报告")
    }

    @Test
    fun capturesIntraoralPhotosMarksFindingsSetsTheStageAndSubmits() {
        app.signIn("13800000001", "Admin1234")
        openModule("Tasks", "todo.list")
        findTask("李明", "todo.task.intraoral.task-27")
        app.click("todo.task.intraoral.task-27")
        app.waitForTag("chairside.capture")
        app.waitForTag("chairside.submit.blocked")
        assertTrue(!app.isEnabled("chairside.submit"))

        // A photo picked from the gallery: the picker hands back the file's uri.
        app.click("chairside.photo.add")
        app.click("chairside.source.gallery")
        val picked = File(RuntimeEnvironment.getApplication().filesDir, "picked.png")
            .apply { writeBytes(chairsidePng(0xC08070)) }
        answerPendingRequest(Intent().setData(Uri.fromFile(picked)))
        app.waitForTag("chairside.photo.0")

        // A photo taken with the camera, once CAMERA is granted: the camera app writes into the file the app offered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        app.click("chairside.photo.add")
        app.click("chairside.source.camera")
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals(
            "content://com.lorvetec.workbench.android.fileprovider/cache/chairside",
            output.toString().substringBeforeLast('/'),
        )
        File(RuntimeEnvironment.getApplication().cacheDir, output.path!!.removePrefix("/cache/"))
            .writeBytes(chairsidePng(0xB07060, 1024, 768))
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        app.waitForTag("chairside.photo.1")
        assertEquals(listOf(800 to 600, 1024 to 768), record("vf-1").shown.map { it.width to it.height })

        // A tooth finding on the first photo, an area finding (treated) on the second.
        app.click("chairside.photo.0.mark")
        app.click("chairside.tooth.17")
        app.click("chairside.editor.issue.caries")
        app.click("chairside.editor.save")
        app.waitForText("右上第二磨牙（17）")
        app.click("chairside.photo.1.mark")
        app.click("chairside.editor.mode.area")
        app.click("chairside.editor.issue.calculus")
        app.click("chairside.editor.treated")
        app.click("chairside.editor.save")
        app.waitForText("牙结石 · 本次已处理")
        assertEquals(
            listOf("caries:17:false", "calculus::true"),
            record("vf-1").findings.map { "${it.issueTag}:${it.toothCode}:${it.treated}" },
        )

        // 6岁以下 has no place for 17: the stage stays and the conflict is explained; 6–12岁 has one.
        app.click("chairside.stage.primary")
        app.waitForTag("chairside.stage.conflict")
        assertTrue(app.host.texts().any { it.startsWith("已记录的 17（右上第二磨牙）在「6岁以下」") })
        app.clickText("知道了")
        assertEquals("permanent", record("vf-1").stage)
        app.click("chairside.stage.mixed")
        app.waitUntil("the mixed stage") { record("vf-1").stage == "mixed" && shows("已手动改为 6–12岁（档案里没有年龄）。") }

        // Submitting closes the capture task and hands the report to the doctor.
        app.click("chairside.submit")
        app.waitForTag("chairside.submit.success")
        // The page shows the submitted state for 0.7 s before it closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        app.waitUntil("the submitted capture") {
            record("vf-1").submitted && app.host.nodeWithTag("chairside.capture") == null
        }
        assertEquals("done", task("task-27").status)
        assertTrue(
            app.state {
                tasks.any {
                    it.visitFlowId == "vf-1" && it.kind == "full_mouth_confirm" && it.open && it.ownerId == doctorId()
                }
            },
        )
    }

    @Test
    fun doctorConfirmsTheReportAfterItsPreviewAndPdf() {
        addTask("task-fm-2", "核对全口报告", "full_mouth_confirm", "王芳", "vf-2")
        addTask("task-fm-x", "核对全口报告（缺流程）", "full_mouth_confirm", "李明", null)
        app.signIn("13800000001", "Admin1234")
        openModule("Tasks", "todo.list")
        findTask("王芳", "todo.task.task-fm-2")
        app.click("todo.task.task-fm-2")
        app.waitForTag("fullmouth.confirm.item.0")
        assertTrue(shows("左下第一磨牙（36）") && shows("核对全口报告（陈医生）"))

        // The preview is built from the capture; its PDF goes to a viewer through the FileProvider.
        app.click("fullmouth.confirm.preview.button")
        app.waitForText("“本次共记录 1 个问题，其中 0 个本次已处理，1 个建议到院处理。”")
        app.click("fullmouth.confirm.preview.pdf")
        app.waitUntil("the PDF viewer") {
            shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
        }
        val view = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(
            "content://com.lorvetec.workbench.android.fileprovider/cache/hopu-fullmouth-report.pdf",
            view.dataString,
        )
        assertTrue(
            File(RuntimeEnvironment.getApplication().cacheDir, "hopu-fullmouth-report.pdf")
                .readText(Charsets.ISO_8859_1)
                .startsWith("%PDF"),
        )
        app.click("fullmouth.confirm.preview.close")

        app.click("fullmouth.confirm.button")
        app.clickText("确认")
        app.waitUntil("the confirmation") {
            record("vf-2").doctorStatus == "confirmed" && app.host.nodeWithTag("fullmouth.confirm.screen") == null
        }
        assertEquals("done", task("task-fm-2").status)
        assertEquals(doctorId(), record("vf-2").signingDoctorId)

        // A confirm task without its visit flow cannot be checked.
        findTask("李明", "todo.task.task-fm-x")
        app.click("todo.task.task-fm-x")
        app.waitForText("任务缺少就诊流程，无法核对报告")
        assertTrue(!app.isEnabled("fullmouth.confirm.button"))
    }

    /** 赵磊's confirmed record fm-1, opened by the admin from a review task; returns its flow id. */
    private fun openConfirmedRecord(): String {
        val check = app.state { chairside.records.first { it.id == "fm-1" }.flowId }
        addTask("task-fm-review", "全口记录复核", "full_mouth_review", "赵磊", check)
        app.signIn("13800000001", "Admin1234")
        openModule("Tasks", "todo.list")
        findTask("赵磊", "todo.task.task-fm-review")
        app.click("todo.task.task-fm-review")
        return check
    }

    @Test
    fun editsToothTagsRetriesTheAnalysisAndShowsThePatientsSummary() {
        val check = openConfirmedRecord()
        app.waitForTag("fullMouth.record.tooth.16")
        assertTrue(shows("右上第一磨牙") && shows("龋齿"))

        // Tooth 16's tags: 残根 is added and saved at once.
        app.click("fullMouth.record.tooth.16")
        app.click("fullMouth.record.tag.残根")
        app.waitUntil("the saved tags") {
            record(check).doctorTags["16"] == listOf("龋齿", "残根") && "保存中…" !in app.host.texts()
        }

        app.click("fullMouth.record.retry")
        app.waitForText("重新分析：分析完成")
        assertEquals(2, record(check).analysisRuns)

        app.click("patientFullMouth.intraoral.front")
        app.waitForTag("fullMouth.record.photo")
        assertTrue(shows("正面咬合"))
        app.click("fullMouth.record.photo.close")
        app.click("fullMouth.record.sheet.close")

        // The patient's detail opens the summary of the latest record, with the visit's chairside capture.
        app.click("module.close.待办任务")
        openModule("Patients", "patientCard.赵磊.button")
        app.click("patientCard.赵磊.button")
        app.click("patientDetail.fullMouth.button")
        app.waitForTag("patientFullMouth.chairside.summary")
        assertTrue(
            app.host.nodeWithTag("fullMouth.record.tooth.16") != null &&
                app.host.nodeWithTag("fullMouth.record.retry") == null,
        )
    }

    @Test
    fun givesAToothWithoutTagsATagFromAllTeeth() {
        val check = openConfirmedRecord()
        // The record is confirmed and 26 has no doctor tag: 全部牙位 lists it, and once selected it keeps its editor.
        app.click("fullMouth.record.teeth.toggle")
        app.click("fullMouth.record.tooth.26")
        app.click("fullMouth.record.tag.残根")
        app.waitUntil("the saved tag") { record(check).doctorTags["26"] == listOf("残根") }
    }

    @Test
    fun saysWhenAFullMouthRecordCannotBeLoaded() {
        val check = app.state { chairside.records.first { it.id == "fm-1" }.flowId }
        addTask("task-fm-review", "全口记录复核", "full_mouth_review", "赵磊", check)
        app.signIn("13800000001", "Admin1234")
        openModule("Tasks", "todo.list")
        findTask("赵磊", "todo.task.task-fm-review")
        // The patient is gone from the clinic's records by the time the task is opened.
        app.state { patients.removeAll { it.name == "赵磊" } }
        app.click("todo.task.task-fm-review")
        app.waitForText("患者不存在")
    }
}
