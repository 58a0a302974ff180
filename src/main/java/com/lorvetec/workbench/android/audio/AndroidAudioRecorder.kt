/*
 * Records microphone audio with MediaRecorder into a cache file, allowing one recording at a time.
 * The recorder, its output file and its start time are set together by startInternal, which both
 * start variants share. stop returns a CapturedAudio and cancel deletes the file. Both then clear
 * all three fields, so another start can follow.
 */
package com.lorvetec.workbench.android.audio

import android.content.Context
import android.media.MediaRecorder
import java.io.File

@Suppress("DEPRECATION")
class AndroidAudioRecorder(
    private val context: Context,
) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startedAtMillis: Long = 0

    val isRecording: Boolean
        get() = recorder != null

    fun start(prefix: String): File {
        return startInternal(prefix = prefix, aacAdts = false)
    }

    fun startAac(prefix: String): File {
        return startInternal(prefix = prefix, aacAdts = true)
    }

    private fun startInternal(prefix: String, aacAdts: Boolean): File {
        check(recorder == null) { "录音已经开始" }
        // The name joins the prefix, the current millis and an extension matching the format, e.g.
        // "memo-<millis>.aac" for ADTS or "memo-<millis>.m4a" otherwise.
        val file = File(context.cacheDir, "${prefix}-${System.currentTimeMillis()}.${if (aacAdts) "aac" else "m4a"}")
        val newRecorder = MediaRecorder()
        // The recorder is stored only after prepare and start succeed. On any failure the new
        // instance is released and the error rethrown, so state stays idle and isRecording stays
        // false.
        recorder = try {
            newRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(
                    if (aacAdts) MediaRecorder.OutputFormat.AAC_ADTS else MediaRecorder.OutputFormat.MPEG_4,
                )
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(44_100)
                setAudioEncodingBitRate(128_000)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        } catch (e: Throwable) {
            newRecorder.release()
            throw e
        }
        outputFile = file
        startedAtMillis = System.currentTimeMillis()
        return file
    }

    fun stop(): CapturedAudio? {
        val activeRecorder = recorder ?: return null
        val file = outputFile
        return try {
            activeRecorder.stop()
            // Duration is whole seconds truncated and at least 1: 2.9 s gives 2, 0.4 s gives 1.
            CapturedAudio(
                file = file ?: return null,
                durationSeconds = ((System.currentTimeMillis() - startedAtMillis) / 1000).toInt().coerceAtLeast(1),
            )
        } finally {
            // Runs even when stop throws or the file is null, so the recorder is always released
            // and state reset; the exception still reaches the caller.
            activeRecorder.release()
            recorder = null
            outputFile = null
            startedAtMillis = 0
        }
    }

    fun cancel() {
        // Does nothing when idle; unlike stop, it swallows stop failures and discards the recorded
        // file.
        val activeRecorder = recorder ?: return
        try {
            activeRecorder.stop()
        } catch (_: Throwable) {
            // Stop failures are ignored; the output file is deleted below.
        }
        activeRecorder.release()
        outputFile?.delete()
        recorder = null
        outputFile = null
        startedAtMillis = 0
    }
}
