/*
 * Streams 16 kHz mono 16-bit PCM from the microphone with AudioRecord, passing each chunk and its
 * loudness level to a callback. A background thread reads chunks of up to 3,200 bytes, which is
 * 100 ms at 32,000 bytes per second. The atomic recording flag is shared between the caller and
 * that thread. release clears the flag first so the loop ends, stops the record, waits briefly for
 * the thread and then frees the record.
 */
package com.lorvetec.workbench.android.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.sqrt

class AndroidStreamingPcmRecorder {
    private var audioRecord: AudioRecord? = null
    private var captureThread: Thread? = null
    /**
     * Atomic because the capture thread polls it while the caller's thread clears it.
     */
    private val recording = AtomicBoolean(false)
    private var startedAtMillis: Long = 0L

    val isRecording: Boolean
        get() = recording.get()

    fun start(onFrame: (StreamingPcmFrame) -> Unit) {
        check(!recording.get()) { "录音已经开始" }
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        // A non-positive size is AudioRecord's signal that these parameters are unsupported or
        // invalid.
        if (minBuffer <= 0) {
            error("当前设备不支持实时语音录制")
        }
        // Holds at least two frames so a single slow read does not overflow the device buffer.
        val bufferSize = max(minBuffer, FRAME_BYTES * 2)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            CHANNEL,
            ENCODING,
            bufferSize,
        )
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            error("实时语音录制初始化失败")
        }
        record.startRecording()
        audioRecord = record
        recording.set(true)
        startedAtMillis = System.currentTimeMillis()
        captureThread = Thread(
            {
                val buffer = ByteArray(FRAME_BYTES)
                while (recording.get()) {
                    // read can return 0 or a negative error code, and only positive counts are
                    // forwarded. The copy is needed because buffer is reused for the next read.
                    val read = record.read(buffer, 0, buffer.size)
                    if (read > 0) {
                        val data = buffer.copyOf(read)
                        // The callback runs on the capture thread, not the caller's.
                        onFrame(
                            StreamingPcmFrame(
                                bytes = data,
                                level = pcmLevel(data),
                            ),
                        )
                    }
                }
            },
            "assistant-voice-pcm",
        ).also { it.start() }
    }

    fun stop(): Int {
        // Measured before release, which zeroes startedAtMillis.
        val durationSeconds = ((System.currentTimeMillis() - startedAtMillis) / 1000).toInt().coerceAtLeast(1)
        release()
        return durationSeconds
    }

    fun cancel() {
        release()
    }

    private fun release() {
        recording.set(false)
        try {
            audioRecord?.stop()
        } catch (_: Throwable) {
            // Stop failures are ignored; the record is released below.
        }
        // Waits at most 500 ms, so a callback still running may finish after release returns.
        captureThread?.join(500)
        audioRecord?.release()
        audioRecord = null
        captureThread = null
        startedAtMillis = 0L
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private const val FRAME_BYTES = 3_200

        /**
         * Reads little-endian signed samples and ignores any odd trailing byte. It takes their RMS
         * in the range 0..1, multiplies by 8 and clamps, so an RMS of 0.05 gives 0.4 and anything
         * from 0.125 up gives 1.
         */
        internal fun pcmLevel(bytes: ByteArray): Float {
            if (bytes.size < 2) return 0f
            var sumSquares = 0.0
            var samples = 0
            var i = 0
            while (i + 1 < bytes.size) {
                val low = bytes[i].toInt() and 0xff
                val high = bytes[i + 1].toInt() shl 8
                // Bytes 0x00,0x80 combine to 0x8000, which as a Short is -32768, giving -1.0.
                val sample = (high or low).toShort().toDouble() / 32768.0
                sumSquares += sample * sample
                samples += 1
                i += 2
            }
            val rms = sqrt(sumSquares / max(samples, 1))
            return (rms * 8.0).toFloat().coerceIn(0f, 1f)
        }
    }
}
