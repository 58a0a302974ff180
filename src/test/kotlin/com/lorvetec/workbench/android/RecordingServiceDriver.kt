package com.lorvetec.workbench.android

import android.content.Intent
import android.os.Looper
import com.lorvetec.workbench.android.audio.SegmentedRecordingService
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The microphone and the recording service as a device gives them to the app: [feedMicrophone] grants
 * RECORD_AUDIO and plays a 440 Hz tone in 100 ms reads, paced as a device delivers them; [deliver] hands
 * the app's next service intent with an action to SegmentedRecordingService as startForegroundService or
 * startService would.
 */
class RecordingServiceDriver : AutoCloseable {
    private val context = RuntimeEnvironment.getApplication()
    private var service: ServiceController<SegmentedRecordingService>? = null

    fun feedMicrophone() {
        shadowOf(context).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        playMicrophoneTone()
    }

    /**
     * Skips the app's other started services (push, assistant) up to the one with [action], waiting up to 10 s for it.
     */
    fun deliver(action: String) {
        var intent: Intent? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (intent?.action != "com.lorvetec.recording.$action" && System.currentTimeMillis() < deadline) {
            intent = shadowOf(context).nextStartedService
            if (intent == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        }
        assertEquals("com.lorvetec.recording.$action", intent?.action)
        service = (service ?: Robolectric.buildService(SegmentedRecordingService::class.java).create())
            .withIntent(intent)
            .startCommand(0, 1)
    }

    override fun close() {
        service?.destroy()
        ShadowAudioRecord.clearSource()
    }
}

/** The microphone: a 440 Hz tone in 100 ms reads, paced as a device delivers them. */
fun playMicrophoneTone() {
    var sample = 0L
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(
            audioData: ByteArray,
            offsetInBytes: Int,
            sizeInBytes: Int,
            isBlocking: Boolean,
        ): Int {
            Thread.sleep(100)
            for (i in 0 until sizeInBytes / 2) {
                val value = (8000 * sin(2 * PI * 440 * sample++ / 16_000)).toInt()
                audioData[offsetInBytes + 2 * i] = value.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
            }
            return sizeInBytes
        }
    })
}
