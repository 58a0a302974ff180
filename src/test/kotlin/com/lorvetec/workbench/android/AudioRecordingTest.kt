/*
 * Drives the segmented recording service end to end under Robolectric and checks what reaches the
 * upload queue and the recordings list. Tests sign in through AppDriver, grant or deny
 * RECORD_AUDIO, and send START, STOP, PAUSE, RESUME and STOP_SESSION intents through one shared
 * ServiceController. They then watch the on-disk RecordingUploadStore and the app state until
 * uploads complete and the local copies are removed. START outcomes are collected as (code,
 * message) pairs in startResults. Waiting mixes app.waitUntil polling, real Thread.sleep so that
 * audio can accumulate, and pollUntil, which advances the main looper's clock for screens driven
 * by timers.
 */
package com.lorvetec.workbench.android

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import com.lorvetec.workbench.android.audio.RecordingUploadStore
import com.lorvetec.workbench.android.audio.ReliableRecordingCaptureState
import com.lorvetec.workbench.android.audio.SegmentUploadState
import com.lorvetec.workbench.android.audio.ParallelRecordingPhase
import com.lorvetec.workbench.android.audio.SegmentedRecordingService
import com.lorvetec.workbench.android.audio.parallelRecordingSnapshot
import com.lorvetec.workbench.android.audio.ReliableRecordingKind
import com.lorvetec.workbench.android.audio.ReliableRecordingSegment
import com.lorvetec.workbench.android.audio.ReliableRecordingSession
import com.lorvetec.workbench.android.audio.hasStrandedUploadWork
import com.lorvetec.workbench.android.audio.recordingSha256Hex
import com.lorvetec.workbench.android.audio.unfinishedSwitchboardSessions
import java.security.MessageDigest
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The Robolectric runner lets framework classes such as Intent, ResultReceiver and the service
 * itself run on the JVM, with shadows standing in for permissions and AudioRecord.
 */
@RunWith(RobolectricTestRunner::class)
class AudioRecordingTest {
    private val app = AppDriver()
    private val context = RuntimeEnvironment.getApplication()
    private val store = RecordingUploadStore(context)
    /**
     * Null until the first send. Keeping it means PAUSE, RESUME and STOP reach the same service
     * instance that handled START, so its in-memory state carries from one intent to the next.
     */
    private var service: ServiceController<SegmentedRecordingService>? = null
    /**
     * Each START appends one pair in delivery order. Success is expected as 1 with a null message;
     * a refusal is 0 with the message from the result bundle.
     */
    private val startResults = mutableListOf<Pair<Int, String?>>()

    @After
    fun close() {
        // The safe call skips destroy in tests that never sent an intent, where service is still
        // null.
        service?.destroy()
        // ShadowAudioRecord's source is static, so clearing it here keeps one test's microphone
        // input from carrying into the next test.
        ShadowAudioRecord.clearSource()
        app.close()
    }

    // Delivers an intent to the recording service the way startForegroundService/startService does.
    private fun send(intent: Intent) {
        // The Elvis builds and creates the service only on the first call, and later intents reuse
        // it. startCommand(0, 1) passes flags 0 and start id 1 every time.
        service = (service ?: Robolectric.buildService(SegmentedRecordingService::class.java).create())
            .withIntent(intent)
            .startCommand(0, 1)
    }

    /**
     * Builds the action from a shared prefix; for example, intent("STOP") gets the action
     * "com.lorvetec.recording.STOP".
     */
    private fun intent(action: String) = Intent(context, SegmentedRecordingService::class.java)
        .setAction("com.lorvetec.recording.$action")

    // START as the Patients module's phone recording sends it (StartReliableRecordingAction), with the
    // switchboard's receipt and, for a switchboard row (TaskScreen.switchboardStartGranted), its task.
    private fun startPhoneRecording(
        owner: String,
        patientId: String,
        patientName: String,
        switchboardTask: String? = null,
    ) = send(
        intent("START").putExtra("owner", owner).putExtra("kind", "PHONE").putExtra("patient_id", patientId)
            .putExtra("patient_name", patientName).putExtra("scene", "P2 咨询面谈").putExtra("appointment_date", "")
            .apply {
                // Both extras are added only for a switchboard start. sessionOf later finds the
                // session by this reference_id.
                if (switchboardTask != null) putExtra("reference_id", switchboardTask).putExtra("switchboard", true)
            }
            .putExtra("start_result", object : ResultReceiver(null) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    // The message key is optional, so a success that carries no message records
                    // null.
                    startResults += resultCode to resultData?.getString("start_result_message")
                }
            }),
    )

    private fun stopRecording() = send(intent("STOP"))

    /**
     * single throws on zero or on several matches, so each lookup also asserts exactly one session
     * per task.
     */
    private fun sessionOf(task: String) = store.read().sessions.single { it.referenceId == task }

    /**
     * Returns the consultant's staff id, which is used as the owner extra in START and as the
     * owner checked by hasStrandedUploadWork.
     */
    private fun signInConsultant(): String {
        app.signIn("13800000003", "Consult1234")
        // Waiting for the menu button ensures sign-in has finished before staff is read from the
        // state.
        app.waitForTag("root.menu.button")
        return app.state { staff.first { it.phone == "13800000003" }.id }
    }

    /**
     * Lowercase hex with two digits per byte, so a negative byte such as -1 formats as "ff". The
     * result is compared with the sha256 the upload reports.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }

    @Test
    fun aPhoneRecordingIsQueuedUploadedAndBecomesARecording() {
        val owner = signInConsultant()
        val patient = app.state { patients.first { it.tenantId == "t-1" } }
        // The permission is granted before START; without it, START is refused as
        // withoutTheMicrophonePermissionNothingStarts shows.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        playMicrophoneTone()
        startPhoneRecording(owner, patient.id, patient.name)
        // Exactly one START result, with code 1 and no message.
        assertEquals(listOf(1 to null), startResults)
        app.waitUntil("the microphone to be heard") {
            store.read().sessions.single().captureState == ReliableRecordingCaptureState.RECORDING
        }
        // Real time passes here so that about two seconds of audio accumulate. The duration check
        // in 2..4 depends on this.
        Thread.sleep(2_000)
        stopRecording()

        // Stopped: the session waits in the queue with its WAV segment until the worker has sent it.
        app.waitUntil("the upload") {
            app.state { recordings.items.any { it.boundPatientId == patient.id && it.source == "手机录音" } }
        }
        // single also asserts that exactly one phone upload exists.
        val upload = app.state { uploads.sessions.single { it.kind == "phone" } }
        assertEquals("completed", upload.status)
        val segment = upload.segments.values.single()
        // Segment indices start at 1, not 0.
        assertEquals(1, segment.index)
        assertEquals("audio/wav", segment.contentType)
        assertEquals(segment.sha256, sha256(segment.bytes))
        // A WAV file begins with the four bytes RIFF, which shows the segment was sent as WAV and
        // not as raw PCM.
        assertEquals("RIFF", segment.bytes.copyOf(4).decodeToString())
        assertTrue("about two seconds of sound: ${segment.durationSeconds}", segment.durationSeconds in 2..4)
        val recording = app.state { recordings.items.first { it.id == upload.recordingId } }
        assertEquals(patient.name, recording.boundPatientName)
        assertEquals("赵咨询", recording.owner)
        // Only after the upload completes does the app remove its local session and segments; both
        // lists must be empty.
        app.waitUntil("the local copy to go") { store.read().sessions.isEmpty() && store.read().segments.isEmpty() }
    }

    // Lets the main looper's clock run on while waiting, for screens that poll on a timer.
    private fun pollUntil(what: String, done: () -> Boolean) = app.waitUntil(what) {
        // Each check advances the main looper's clock by 500 ms, so the timers of screens that
        // poll fire while the test waits.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        done()
    }

    // Hands the intent the app sent with startForegroundService/startService to the recording service.
    private fun deliverStartedService() = send(shadowOf(context).nextStartedService)

    @Test
    fun aPhoneRecordingFromAPatientUploadsAndOpensTheRecordings() {
        app.signIn("13800000001", "Admin1234")
        app.click("root.menu.button")
        app.click("drawer.tab.Patients")
        // Reads both patients in one state call and destructures the pair.
        val (liMing, wangFang) = app.state { patients.first { it.name == "李明" } to patients.first { it.name == "王芳" } }
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        playMicrophoneTone()
        app.click("patientCard.李明.button")
        app.click("patientDetail.phoneRecording.button")
        app.click("phoneRecording.scene.VoiceCall")
        app.click("phoneRecording.start.button")
        deliverStartedService()
        app.waitUntil("the microphone to be heard") {
            store.read().sessions.singleOrNull()?.captureState == ReliableRecordingCaptureState.RECORDING
        }
        // The sheet reads the upload queue twice a second.
        pollUntil("the stop button") { app.host.nodeWithTag("phoneRecording.stop.button") != null }
        assertTrue(app.host.texts().any { it.startsWith("录音中 00:0") })
        val sessionId = store.read().sessions.single().id
        // Choosing the VoiceCall scene on the sheet stores this scene string on the session.
        assertEquals("P1 语音沟通", store.read().sessions.single().scene)
        Thread.sleep(2_000)

        // Another patient can't be recorded while 李明's call is.
        app.click("phoneRecording.close.button")
        app.click("patientDetail.close.button")
        app.click("patientCard.王芳.button")
        app.click("patientDetail.phoneRecording.button")
        app.waitForText("已有其他录音正在进行，请先结束后再开始")
        // While a session is recording, the start button is disabled for a second patient, and the
        // notice above explains why.
        assertFalse(app.isEnabled("phoneRecording.start.button"))
        app.click("phoneRecording.close.button")
        app.click("patientDetail.close.button")

        app.click("patientCard.李明.button")
        app.click("patientDetail.phoneRecording.button")
        app.click("phoneRecording.stop.button")
        // Delivers the STOP intent that the sheet sent when stop was clicked.
        deliverStartedService()
        // The Recordings module opens on the pending session until the stand-in's copy replaces it.
        app.waitForTag("recordingList.overview.title")
        app.waitUntil("the upload") {
            app.state { recordings.items.any { it.boundPatientId == liMing.id && it.source == "手机录音" } }
        }
        val upload = app.state { uploads.sessions.single { it.kind == "phone" } }
        assertEquals("completed", upload.status)
        assertTrue(upload.segments.values.sumOf { it.durationSeconds } >= 2)
        val recording = app.state { recordings.items.first { it.id == upload.recordingId } }
        assertEquals("P1 语音沟通", recording.scene)
        // The second patient must not have received a phone recording.
        assertTrue(app.state { recordings.items.none { it.boundPatientId == wangFang.id && it.source == "手机录音" } })
        // Only this session's removal is checked, by id.
        app.waitUntil("the local copy to go") { store.read().sessions.none { it.id == sessionId } }
    }

    @Test
    fun aRefusedUploadStaysQueuedAndIsRetried() {
        val owner = signInConsultant()
        val patient = app.state { patients.first { it.tenantId == "t-1" } }
        // Set to 1 so that the first segment upload is refused. The test then expects the retry to
        // succeed.
        app.state { uploads.refuseSegmentUploads = 1 }
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        playMicrophoneTone()
        startPhoneRecording(owner, patient.id, patient.name)
        app.waitUntil("the microphone to be heard") {
            store.read().sessions.single().captureState == ReliableRecordingCaptureState.RECORDING
        }
        Thread.sleep(1_200)
        stopRecording()

        app.waitUntil("the refused upload") { store.read().segments.singleOrNull()?.state == SegmentUploadState.FAILED }
        val failed = store.read().segments.single()
        assertEquals("录音服务繁忙，请稍后重试", failed.uploadError)
        // uploadBlocked stays false, so the failed segment remains eligible for the worker's next
        // attempt.
        assertFalse("kept for a retry, not blocked", failed.uploadBlocked)
        assertTrue(app.state { recordings.items.none { it.boundPatientId == patient.id && it.source == "手机录音" } })

        // The worker's backoff (15 s) runs it again, and the second try goes through.
        val deadline = System.currentTimeMillis() + 40_000
        while (app.state { uploads.sessions.singleOrNull { it.kind == "phone" }?.status } != "completed") {
            check(System.currentTimeMillis() < deadline) { "no retry: ${store.read()}" }
            Thread.sleep(200)
        }
        app.waitUntil("the local copy to go") { store.read().sessions.isEmpty() }
    }

    @Test
    fun aStrandedUploadIsPickedUpWhenTheAppStartsAgain() {
        val owner = signInConsultant()
        val patient = app.state { patients.first { it.tenantId == "t-1" } }
        // A call stopped just before the app was killed: its session and WAV segment are on disk, nothing was sent.
        val pcm = ByteArray(2 * 16_000 * 2).also { bytes ->
            for (i in 0 until bytes.size / 2) {
                // A 440 Hz sine with amplitude 8000 fits in the 16-bit range; i / 16 000 is the
                // sample's time in seconds.
                val value = (8000 * sin(2 * PI * 440 * i / 16_000)).toInt()
                // Little-endian order: low byte first, then the high byte.
                bytes[2 * i] = value.toByte(); bytes[2 * i + 1] = (value shr 8).toByte()
            }
        }
        val file = java.io.File(store.directory("stranded-1"), "segment-0001.wav")
        file.writeBytes(java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size is the file length minus 8. With a 44-byte header this is 36 plus the
            // data, so 64 036 for 64 000 PCM bytes.
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16)
            // Standard WAV fmt fields: PCM format 1, one channel, 16 000 Hz, byte rate 16 000 × 2
            // = 32 000, block align 2, and 16 bits per sample.
            putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(pcm.size)
        }.array() + pcm)
        // Read now: the app deletes its local copy once the upload completes.
        val fileSha256 = sha256(file.readBytes())
        // Writes a stopped, inactive session with one two-second segment, whose digest and size
        // are read from the file just written.
        store.update {
            it.copy(
                sessions = listOf(
                    ReliableRecordingSession(
                        "stranded-1",
                        owner,
                        ReliableRecordingKind.PHONE,
                        patient.id,
                        patient.name,
                        startedAt = RecordingUploadStore.now(),
                        stoppedAt = RecordingUploadStore.now(),
                        recordingActive = false,
                        captureState = ReliableRecordingCaptureState.STOPPED,
                    ),
                ),
                segments = listOf(
                    ReliableRecordingSegment(
                        "seg-1",
                        "stranded-1",
                        1,
                        file.name,
                        2,
                        declaredSHA256 = recordingSha256Hex(file),
                        sizeBytes = file.length(),
                        contentType = "audio/wav",
                    ),
                ),
            )
        }
        // The store itself reports upload work left for this owner.
        assertTrue(store.read().hasStrandedUploadWork(owner))
        Thread.sleep(1_000)
        // After a second with the app still running, no phone upload exists, so nothing picks up
        // the stranded work before the restart.
        assertTrue("nothing sends it while the app runs on", app.state { uploads.sessions.none { it.kind == "phone" } })

        // The app starts again: HopuApplication's start enqueues the upload and schedules the sweep.
        app.restart()
        (context as HopuApplication).onCreate()
        app.waitUntil("the stranded upload") {
            app.state { uploads.sessions.singleOrNull { it.kind == "phone" }?.status } == "completed"
        }
        val upload = app.state { uploads.sessions.single { it.kind == "phone" } }
        // Compared against the digest taken before upload, because the file is deleted once the
        // upload completes.
        assertEquals(fileSha256, upload.segments.values.single().sha256)
        assertEquals(
            patient.name,
            app.state { recordings.items.first { it.id == upload.recordingId }.boundPatientName },
        )
        app.waitUntil("the local copy to go") {
            // Both conditions must hold: the session is gone and the store no longer reports
            // stranded work for the owner.
            store.read().sessions.isEmpty() && !store.read().hasStrandedUploadWork(owner)
        }
    }

    @Test
    fun theUploadDialogRecordsStopsAndUploadsTheSegments() {
        app.signIn("13800000001", "Admin1234")
        app.click("root.menu.button")
        app.click("drawer.tab.Recordings")
        app.click("recordingList.upload.button")
        app.waitForTag("recordingUpload.dialog")
        app.waitForText("没有待上传的录音")
        // Uploading a phone segment before choosing one is refused with the code's message.
        app.click("recordingUpload.phone.uploadSegment.button")
        app.waitForText("请先选择电话录音分片")
        app.click("recordingUpload.config.button")
        app.waitUntil("the clinic's recording config") { app.host.texts().any { it.startsWith("录音配置：电话") } }

        val patient = app.state { patients.first { it.name == "王芳" } }
        app.type("recordingUpload.phone.patientId.field", patient.id)
        app.type("recordingUpload.phone.patientName.field", patient.name)
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        playMicrophoneTone()
        app.click("recordingUpload.reliable.start.button")
        deliverStartedService()
        app.waitUntil("the microphone to be heard") {
            store.read().sessions.singleOrNull()?.captureState == ReliableRecordingCaptureState.RECORDING
        }
        pollUntil("the summary") { app.host.texts().any { it.startsWith("正在录音") } }
        // While a session records, the dialog's start button is disabled; the last line checks
        // that it is enabled again once the queue is empty.
        assertFalse(app.isEnabled("recordingUpload.reliable.start.button"))
        Thread.sleep(2_000)
        app.click("recordingUpload.reliable.stop.button")
        deliverStartedService()

        app.waitUntil("the upload") {
            app.state { uploads.sessions.singleOrNull { it.kind == "phone" }?.status } == "completed"
        }
        val upload = app.state { uploads.sessions.single { it.kind == "phone" } }
        assertTrue(upload.segments.values.single().durationSeconds in 2..4)
        assertEquals(
            patient.name,
            app.state { recordings.items.first { it.id == upload.recordingId }.boundPatientName },
        )
        // The dialog reads the queue on a timer, so the looper clock has to advance before the
        // empty-queue text appears.
        pollUntil("the queue to empty") { "没有待上传的录音" in app.host.texts() }
        assertTrue(app.isEnabled("recordingUpload.reliable.start.button"))
    }

    @Test
    fun withoutTheMicrophonePermissionNothingStarts() {
        val owner = signInConsultant()
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // Uses an empty patient id, since the start is expected to be refused before any patient
        // matters.
        startPhoneRecording(owner, "", "未命名客户")
        assertEquals(listOf(0 to "没有录音权限，请在系统设置中开启麦克风权限后重试。"), startResults)
        // A refused START writes no session to the store.
        assertTrue(store.read().sessions.isEmpty())
    }

    @Test
    fun theSwitchboardParksAndResumesPatientsAndKeepsTheirRecordingsForTheTasks() {
        val owner = signInConsultant()
        // Destructuring needs at least two patients in tenant t-1; otherwise the second component
        // throws.
        val (first, second) = app.state { patients.filter { it.tenantId == "t-1" }.take(2) }
        // Recordings that existed before the test are excluded from the later count of new ones.
        val seeded = app.state { recordings.items.map { it.id }.toSet() }
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        playMicrophoneTone()
        startPhoneRecording(owner, first.id, first.name, switchboardTask = "task-a")
        app.waitUntil("the first patient's recording") {
            sessionOf("task-a").captureState == ReliableRecordingCaptureState.RECORDING
        }
        Thread.sleep(1_200)
        // Starting the second patient parks the first.
        startPhoneRecording(owner, second.id, second.name, switchboardTask = "task-b")
        assertEquals(listOf(1 to null, 1 to null), startResults)
        assertTrue(sessionOf("task-a").isPaused)
        app.waitUntil("the second patient's recording") {
            sessionOf("task-b").captureState == ReliableRecordingCaptureState.RECORDING
        }
        Thread.sleep(1_200)
        // PAUSE carries no session id and pauses the session currently recording, which is task-b
        // here.
        send(intent("PAUSE"))
        assertTrue(sessionOf("task-b").isPaused)
        // RESUME names task-a's session, which returns it to RECORDING.
        send(intent("RESUME").putExtra("session_id", sessionOf("task-a").id))
        app.waitUntil("the first patient again") {
            sessionOf("task-a").captureState == ReliableRecordingCaptureState.RECORDING
        }
        Thread.sleep(1_200)
        // STOP_SESSION ends only the named session, so each task is stopped separately.
        send(intent("STOP_SESSION").putExtra("session_id", sessionOf("task-a").id))
        send(intent("STOP_SESSION").putExtra("session_id", sessionOf("task-b").id))

        val queue = store.read()
        // task-a recorded both before it was parked and after it resumed, giving segments 1 and 2;
        // task-b recorded once, giving only segment 1.
        assertEquals(listOf(1, 2), queue.segments.filter { it.sessionId == sessionOf("task-a").id }.map { it.index })
        assertEquals(listOf(1), queue.segments.filter { it.sessionId == sessionOf("task-b").id }.map { it.index })
        // Both are uploaded and linked to their tasks, and stay queued until each task is submitted.
        app.waitUntil("both recordings linked") {
            app.state { uploads.taskRecordings.keys == setOf("task-a", "task-b") }
        }
        app.waitUntil("the links noted") { store.read().sessions.all { it.taskRecordingBound } }
        val recordings = app.state {
            recordings.items.filter { it.source == "手机录音" && it.id !in seeded }.map { it.boundPatientName }.toSet()
        }
        assertEquals(setOf(first.name, second.name), recordings)
        // Both sessions still count as unfinished switchboard work, because the tasks were never
        // submitted, even though their recordings are linked.
        assertEquals(2, store.read().unfinishedSwitchboardSessions().size)
        // The snapshot for task-a reports STOPPED after its STOP_SESSION.
        assertEquals(ParallelRecordingPhase.STOPPED, store.read().parallelRecordingSnapshot("task-a")?.phase)
    }
}
