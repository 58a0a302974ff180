/*
 * Runs microphone capture as a foreground service and keeps it as a persisted queue of WAV
 * segments for upload. onStartCommand routes each intent to start, park, resume or stopSession.
 * beginCapture opens a segment and starts the recorder, whose frames reach onFrame on the capture
 * thread and are cut into new segments by byte count. closeSegment writes the header and appends
 * the segment to the store. A main-thread handler runs the repeating health check and the
 * maximum-duration stop, and a stall goes to recover, which restarts capture after a growing
 * delay; the writer is shared across threads under lock.
 */
package com.lorvetec.workbench.android.audio

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ResultReceiver
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuPhoneRecordingConfigDTO
import com.lorvetec.workbench.android.session.SecureTokenStore
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Maximum duration in minutes used when the chosen limit is null, for example before the config
 * has arrived.
 */
internal const val FALLBACK_MAX_DURATION_MINUTES = 90
/**
 * Floor on the max-duration stop delay, so a session already at or past its limit still stops
 * about a second later rather than after a zero or negative delay.
 */
internal const val MIN_MAX_DURATION_STOP_DELAY_MILLIS = 1_000L
/**
 * Period of the repeating health check posted by scheduleChecks.
 */
internal const val RECORDING_HEALTH_CHECK_INTERVAL_MILLIS = 5_000L
/**
 * How long the segment file may go without growing before the health check asks for recovery.
 */
internal const val RECORDING_STALLED_AFTER_MILLIS = 20_000L
internal const val RECORDER_FAILURE_GRACE_MILLIS = 1_000L
/**
 * Upper bound applied by recorderRecoveryDelayMillis.
 */
internal const val MAX_RECORDER_RECOVERY_DELAY_MILLIS = 15_000L

/**
 * Recovery is wanted only while the session records and the stop was not an audio-focus
 * interruption; every other case is ignored.
 */
internal fun recorderFailureAction(
    recordingActive: Boolean,
    interruptedForAudioFocus: Boolean,
): RecorderFailureAction =
    if (recordingActive && !interruptedForAudioFocus) RecorderFailureAction.RecoverSession else RecorderFailureAction.Ignore

/**
 * Picks the health check's next step, trying the branches in order, so file growth wins over the
 * stall timer. With the 20 s limit: the file grew since the last check → HEALTHY; it didn't and
 * last growth was 12 s ago → WAIT; 25 s ago, or a growth time of 0 → RECOVER. A missing recorder
 * or file recovers at once, and any state but RECORDING (such as STARTING before the first
 * heartbeat) is IDLE.
 */
internal fun recordingHealthAction(
    recordingActive: Boolean,
    captureState: ReliableRecordingCaptureState,
    hasRecorder: Boolean,
    hasFile: Boolean,
    fileLength: Long,
    lastObservedFileLength: Long,
    lastFileGrowthAtEpochMillis: Long,
    nowEpochMillis: Long,
): RecordingHealthAction = when {
    !recordingActive || captureState != ReliableRecordingCaptureState.RECORDING -> RecordingHealthAction.IDLE
    !hasRecorder || !hasFile -> RecordingHealthAction.RECOVER
    fileLength > lastObservedFileLength -> RecordingHealthAction.HEALTHY
    lastFileGrowthAtEpochMillis > 0L &&
        nowEpochMillis - lastFileGrowthAtEpochMillis < RECORDING_STALLED_AFTER_MILLIS -> RecordingHealthAction.WAIT
    else -> RecordingHealthAction.RECOVER
}

// Exponential backoff: 1s, 2s, 4s, 8s, 16s (capped at 15s).
internal fun recorderRecoveryDelayMillis(attempt: Int): Long {
    // attempt is clamped to at least 1 and the shift to at most 4: attempt 0 or 1 → 1,000 ms, 3 →
    // 4,000 ms, 9 → 16,000 ms, which the next line lowers to 15,000.
    val multiplier = 1L shl (attempt.coerceAtLeast(1) - 1).coerceAtMost(4)
    return (1_000L * multiplier).coerceAtMost(MAX_RECORDER_RECOVERY_DELAY_MILLIS)
}

internal fun effectiveMaxDurationMinutes(
    kind: ReliableRecordingKind,
    maxDurationMinutes: Int?,
    meetingMaxDurationMinutes: Int?,
): Int {
    // MEETING prefers its own limit and falls back to the general one; PHONE uses only the general
    // one.
    val raw = when (kind) {
        ReliableRecordingKind.MEETING -> meetingMaxDurationMinutes ?: maxDurationMinutes
        ReliableRecordingKind.PHONE -> maxDurationMinutes
    }
    // Clamped to 1..1,440 minutes: 0 → 1, 2,000 → 1,440, null → the 90-minute fallback.
    return raw?.coerceIn(1, 1_440) ?: FALLBACK_MAX_DURATION_MINUTES
}

internal fun maxDurationStopDelayMillis(
    session: ReliableRecordingSession,
    maxDurationMillis: Long,
    nowEpochMillis: Long,
    recordedSecondsForSession: () -> Int,
): Long {
    // Negative recorded time counts as 0. Example: a 90 min limit (5,400,000 ms) with 5,000 s
    // recorded leaves 400,000 ms; 5,400 s or more leaves the 1,000 ms floor.
    val recordedElapsed = recordedSecondsForSession().coerceAtLeast(0) * 1_000L
    return (maxDurationMillis - recordedElapsed).coerceAtLeast(MIN_MAX_DURATION_STOP_DELAY_MILLIS)
}

/**
 * A SecurityException maps to the permission message; any other error keeps its own message only
 * when it contains the text checked here, otherwise the generic device message is returned.
 */
internal fun recordingStartFailureMessage(error: Throwable): String = when (error) {
    is SecurityException -> "没有录音权限，请在系统设置中开启麦克风权限后重试。"
    else -> error.message?.takeIf { it.contains("麦克风") }
        ?: "录音设备启动失败，请确认麦克风未被其他应用占用后重试。"
}

/**
 * Returns the last session in queue order that is still recording, not paused and owned by the
 * given user, or null when none matches.
 */
internal fun recoverableRecordingSession(
    queue: ReliableRecordingQueue,
    ownerUserId: String,
): ReliableRecordingSession? = queue.sessions.lastOrNull { session ->
    session.recordingActive && !session.isPaused && session.ownerUserId == ownerUserId
}

/** Intent actions and extras of [SegmentedRecordingService], as its callers in ui/ send them. */
private const val ACTION_START = "com.lorvetec.recording.START"
private const val ACTION_PAUSE = "com.lorvetec.recording.PAUSE"
private const val ACTION_RESUME = "com.lorvetec.recording.RESUME"
private const val ACTION_STOP = "com.lorvetec.recording.STOP"
private const val ACTION_STOP_SESSION = "com.lorvetec.recording.STOP_SESSION"
private const val NOTIFICATION_ID = 4_201
/**
 * Bytes per second of 16-bit mono PCM: two bytes per sample at the recorder's sample rate.
 */
private const val PCM_BYTES_PER_SECOND = AndroidStreamingPcmRecorder.SAMPLE_RATE * 2

/**
 * The foreground recording service. START opens a session in the [RecordingUploadStore] queue and
 * captures the microphone's PCM (AndroidStreamingPcmRecorder) into WAV segments of at most
 * maxSegmentSeconds; each closed segment is queued and the upload worker enqueued. In switchboard
 * mode a START or RESUME parks (pauses) the session being recorded; PAUSE parks it, STOP_SESSION ends
 * one session, STOP ends every recording outside the switchboard. START answers its ResultReceiver
 * (`start_result`) with 1, or 0 and `start_result_message`.
 */
class SegmentedRecordingService : Service() {
    private val store by lazy { RecordingUploadStore(this) }
    /**
     * Main-thread handler for the max-duration stop, the health check and recovery retries;
     * endCapture clears every one of its callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards writer and its file between the capture thread in onFrame and the main thread.
     */
    private val lock = Any()
    private var recorder: AndroidStreamingPcmRecorder? = null
    private var writer: SegmentWriter? = null
    /**
     * Time of the last heartbeat write, so onFrame updates the stored session at most once a
     * second.
     */
    private var lastHeartbeatMillis = 0L
    /**
     * File length seen at the last HEALTHY check; reset to 0 for each new segment, so a fresh
     * file's header already counts as growth.
     */
    private var lastObservedLength = 0L
    /**
     * When the file last grew; beginCapture seeds it with the start time so the stall timer runs
     * from the start of capture.
     */
    private var lastGrowthMillis = 0L
    /**
     * Counts consecutive recovery attempts for the backoff; a HEALTHY check resets it to 0.
     */
    private var recoveryAttempt = 0
    /**
     * Null until the onCreate fetch returns, and stays null without a token or when the call
     * fails; read from both the capture thread and the main thread.
     */
    @Volatile private var config: HopuPhoneRecordingConfigDTO? = null

    /** The open segment file: a 44-byte WAV header, then 16 kHz mono 16-bit PCM. */
    private class SegmentWriter(val sessionId: String, val index: Int, val file: File) {
        /**
         * Truncates any earlier file and reserves 44 zero bytes that closeSegment later overwrites
         * with the real header, once the data size is known.
         */
        val out = RandomAccessFile(file, "rw").apply { setLength(0); write(ByteArray(44)) }
        var pcmBytes = 0L
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The clinic's limits (segment length, maximum duration); the defaults apply until they arrive.
        val token = SecureTokenStore(this).read() ?: return
        // Fetched off the main thread; capture may begin before it lands and then runs on the
        // defaults.
        CoroutineScope(Dispatchers.IO).launch {
            config = runCatching { HopuApiClient().apply { setAccessToken(token) }.phoneRecordingConfig() }.getOrNull()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called first on every command, including those that end up stopping the service, so the
        // service is in the foreground before any branch runs.
        startForeground(NOTIFICATION_ID, notification())
        val sessionId = intent?.getStringExtra("session_id")
        // A sticky restart delivers a null intent, which falls to the last branch; failures there
        // are swallowed by runCatching.
        when (intent?.action) {
            ACTION_START -> start(intent)
            // Parks the first recording, unpaused session; the intent's session_id is not
            // consulted here.
            ACTION_PAUSE -> store.read().sessions.firstOrNull { it.recordingActive && !it.isPaused }?.id?.let(::park)
            ACTION_RESUME -> sessionId?.let(::resume)
            ACTION_STOP_SESSION -> sessionId?.let(::stopSession)
            // Sessions still pending in the switchboard are left running.
            ACTION_STOP -> store.read().sessions.filter { it.recordingActive && !it.switchboardPending }.forEach {
                stopSession(it.id)
            }
            // Restarted by the system: carry on with the session that was recording.
            else -> store.read().sessions.lastOrNull { it.recordingActive && !it.isPaused }
                ?.let { recoverableRecordingSession(store.read(), it.ownerUserId) }
                ?.let { runCatching { beginCapture(it.id) } }
        }
        // writer is the only sign that capture is running: with none, whether the command failed,
        // parked or stopped, the service leaves the foreground and stops.
        if (writer == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // Sticky, so after the process is killed the system restarts the service and the last
        // branch above picks the session up again.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancels the pending stop, the health check and any retry before closing out.
        handler.removeCallbacksAndMessages(null)
        // Only when a segment is open: it is queued, and the session stays recordingActive and
        // unpaused but RECOVERING, so a sticky restart can resume it.
        writer?.sessionId?.let { sessionId ->
            endCapture()
            updateSession(sessionId) { it.copy(captureState = ReliableRecordingCaptureState.RECOVERING) }
        }
        super.onDestroy()
    }

    private fun start(intent: Intent) {
        @Suppress("DEPRECATION")
        val receiver = intent.getParcelableExtra<ResultReceiver>("start_result")
        // A blank owner refuses the start.
        val owner = intent.getStringExtra("owner").orEmpty()
        val switchboard = intent.getBooleanExtra("switchboard", false)
        val active = store.read().sessions.firstOrNull { it.recordingActive && !it.isPaused }
        val refusal = when {
            owner.isBlank() -> "登录状态已失效，请重新登录后再录音"
            // Another unpaused recording blocks the start, unless this is a switchboard start and
            // that session is itself switchboard-pending; it is then parked below.
            active != null && !(switchboard && active.switchboardPending) -> "已有其他录音正在进行，请先结束后再开始"
            else -> null
        }
        if (refusal != null) {
            receiver?.send(0, Bundle().apply { putString("start_result_message", refusal) })
            return
        }
        // Reached only when active is null or switchboard-pending; parking closes its segment
        // before the new one opens.
        active?.let { park(it.id) }
        // An unknown or missing kind falls back to PHONE, and a blank patient_id becomes null.
        val session = ReliableRecordingSession(
            id = UUID.randomUUID().toString(),
            ownerUserId = owner,
            kind = ReliableRecordingKind.entries.firstOrNull { it.name == intent.getStringExtra("kind") }
                ?: ReliableRecordingKind.PHONE,
            patientId = intent.getStringExtra("patient_id")?.ifBlank { null },
            patientName = intent.getStringExtra("patient_name").orEmpty(),
            scene = intent.getStringExtra("scene") ?: "P2 咨询面谈",
            appointmentDate = intent.getStringExtra("appointment_date").orEmpty(),
            referenceId = intent.getStringExtra("reference_id").orEmpty(),
            domain = intent.getStringExtra("domain").orEmpty(),
            startedAt = RecordingUploadStore.now(),
            startedAtEpochMillis = System.currentTimeMillis(),
            captureState = ReliableRecordingCaptureState.STARTING,
            switchboardPending = switchboard,
        )
        // The session has to be in the queue before beginCapture, which updates it by id.
        store.update { it.copy(sessions = it.sessions + session) }
        try {
            beginCapture(session.id)
            // Result code 1 carries the new session_id; code 0 carries start_result_message.
            receiver?.send(1, Bundle().apply { putString("session_id", session.id) })
        } catch (error: Exception) {
            // Nothing was recorded: the session goes again.
            store.deleteCompletedSession(session.id)
            receiver?.send(0, Bundle().apply { putString("start_result_message", recordingStartFailureMessage(error)) })
        }
    }

    /** PAUSE, and a switchboard START or RESUME for another patient: the session keeps its segments and waits. */
    private fun park(sessionId: String) {
        // Closes the segment only when this session owns it; a session that isn't capturing is
        // just marked paused.
        if (writer?.sessionId == sessionId) endCapture()
        updateSession(sessionId) {
            it.clearedCaptureFields()
                .copy(
                    isPaused = true,
                    pausedAtEpochMillis = System.currentTimeMillis(),
                    captureState = ReliableRecordingCaptureState.STOPPED,
                )
        }
    }

    private fun resume(sessionId: String) {
        // Unknown or finished sessions are ignored.
        val session = store.read().sessions.firstOrNull { it.id == sessionId && it.recordingActive } ?: return
        // Parks whatever other session is capturing, so only one writer exists at a time.
        writer?.sessionId?.takeIf { it != sessionId }?.let(::park)
        // If this session is already capturing, writer is set and nothing changes; a failed start
        // leaves it parked rather than half started.
        if (writer == null) runCatching { beginCapture(session.id) }.onFailure { park(sessionId) }
    }

    private fun stopSession(sessionId: String) {
        // Closed first so the open segment is in the queue and counted in the seconds below.
        if (writer?.sessionId == sessionId) endCapture()
        val queue = store.read()
        val session = queue.sessions.firstOrNull { it.id == sessionId && it.recordingActive } ?: return
        // Sum of the queued segment durations; the larger of this and the stored total is kept, so
        // the total is never lowered.
        val seconds = queue.segments.filter { it.sessionId == sessionId }.sumOf { it.durationSeconds }
        updateSession(sessionId) {
            it.clearedCaptureFields().copy(
                recordingActive = false,
                isPaused = false,
                captureState = ReliableRecordingCaptureState.STOPPED,
                stoppedAt = RecordingUploadStore.now(),
                totalDurationSeconds = maxOf(seconds, session.totalDurationSeconds),
            )
        }
        RecordingUploadScheduler.enqueue(this)
    }

    /** Opens the session's next segment and starts the microphone; throws when it can't. */
    private fun beginCapture(sessionId: String) {
        // Checked before any file is opened, so a missing permission leaves nothing behind; start
        // maps this exception to the permission message.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("RECORD_AUDIO not granted")
        }
        // The writer must exist before the recorder starts, since onFrame drops frames while
        // writer is null.
        openSegment(sessionId)
        updateSession(sessionId) {
            it.copy(isPaused = false, pausedAtEpochMillis = 0, captureState = ReliableRecordingCaptureState.STARTING)
        }
        try {
            recorder = AndroidStreamingPcmRecorder().also { it.start(::onFrame) }
        } catch (error: Exception) {
            // Undoes openSegment: the empty file is deleted and writer cleared, so onStartCommand
            // sees no capture.
            synchronized(lock) { writer?.run { out.close(); file.delete() }; writer = null }
            updateSession(sessionId) { it.clearedCaptureFields() }
            throw error
        }
        lastGrowthMillis = System.currentTimeMillis()
        // Both timers are scheduled afresh; the stop delay is recomputed from the seconds already
        // recorded, so a resumed or recovered session still stops at its total limit.
        scheduleChecks(sessionId)
    }

    private fun openSegment(sessionId: String) = synchronized(lock) {
        // Next index after the session's highest queued segment, starting at 1. Empty segments are
        // never queued, so their index is reused and the same file name is truncated and
        // rewritten.
        val index = (store.read().segments.filter { it.sessionId == sessionId }.maxOfOrNull { it.index } ?: 0) + 1
        // Zero-padded to four digits, for example index 7 → segment-0007.wav.
        val file = File(store.directory(sessionId), "segment-%04d.wav".format(index))
        writer = SegmentWriter(sessionId, index, file)
        lastObservedLength = 0L
        updateSession(sessionId) {
            it.copy(
                activeSegmentIndex = index,
                activeSegmentFileName = file.name,
                activeSegmentStartedAtEpochMillis = System.currentTimeMillis(),
            )
        }
    }

    /**
     * On the capture thread: writes the frame, cuts the segment at maxSegmentSeconds, beats the heartbeat once a
     * second.
     */
    private fun onFrame(frame: StreamingPcmFrame) = synchronized(lock) {
        // Frames arriving after endCapture or before openSegment are dropped.
        val current = writer ?: return@synchronized
        current.out.write(frame.bytes)
        current.pcmBytes += frame.bytes.size
        val now = System.currentTimeMillis()
        if (now - lastHeartbeatMillis >= 1_000L) {
            lastHeartbeatMillis = now
            updateSession(current.sessionId) {
                it.copy(captureState = ReliableRecordingCaptureState.RECORDING, lastCaptureHeartbeatEpochMillis = now)
            }
        }
        // A missing or non-positive configured length falls back to the backend default.
        val segmentSeconds = config?.maxSegmentSeconds?.takeIf { it > 0 }
            ?: ParallelSwitchboardLimits.BACKEND_SEGMENT_LENGTH_SECONDS
        // The cut is by byte count, segmentSeconds × PCM_BYTES_PER_SECOND; the frame that crosses
        // the limit stays in the old segment.
        if (current.pcmBytes >= segmentSeconds.toLong() * PCM_BYTES_PER_SECOND) {
            closeSegment(current)
            // Runs inside the same reentrant lock, so no frame can land between closing one
            // segment and opening the next.
            openSegment(current.sessionId)
        }
    }

    /** Stops the microphone and queues the open segment. */
    private fun endCapture() {
        // Also cancels the max-duration stop; the next beginCapture schedules a fresh one.
        handler.removeCallbacksAndMessages(null)
        // Cancelled before the segment closes; a frame that still arrives after writer is cleared
        // is dropped.
        recorder?.cancel()
        recorder = null
        synchronized(lock) {
            writer?.let(::closeSegment)
            writer = null
        }
    }

    /** Writes the WAV header and queues the segment (an empty one is dropped), then enqueues the upload. */
    private fun closeSegment(segment: SegmentWriter) {
        val out = segment.out
        // The header goes in last because both of its size fields depend on pcmBytes.
        out.seek(0)
        out.write(wavHeader(segment.pcmBytes))
        out.close()
        // A segment with no PCM is deleted and never queued.
        if (segment.pcmBytes == 0L) {
            segment.file.delete()
            return
        }
        val queued = ReliableRecordingSegment(
            id = UUID.randomUUID().toString(),
            sessionId = segment.sessionId,
            index = segment.index,
            fileName = segment.file.name,
            durationSeconds = ((segment.pcmBytes + PCM_BYTES_PER_SECOND / 2) / PCM_BYTES_PER_SECOND)
                .toInt()
                .coerceAtLeast(1),
            declaredSHA256 = recordingSha256Hex(segment.file),
            sizeBytes = segment.file.length(),
            overlapSeconds = 0,
            filename = segment.file.name,
            contentType = "audio/wav",
        )
        store.update { it.copy(segments = it.segments + queued) }
        RecordingUploadScheduler.enqueue(this)
    }

    /** The health check every few seconds and the stop at the clinic's maximum duration. */
    private fun scheduleChecks(sessionId: String) {
        // Nothing is scheduled for a session missing from the queue.
        val session = store.read().sessions.firstOrNull { it.id == sessionId } ?: return
        val maxMillis = effectiveMaxDurationMinutes(
            session.kind,
            config?.maxDurationMinutes,
            config?.meetingMaxDurationMinutes,
        ) * 60_000L
        // The lambda reads the queue when called, so the segments closed so far are counted.
        val stopDelay = maxDurationStopDelayMillis(session, maxMillis, System.currentTimeMillis()) {
            store.read().recordedDurationSeconds(session)
        }
        // After the max-duration stop, the service also stops itself when no writer remains.
        handler.postDelayed({ stopSession(sessionId); if (writer == null) stopSelf() }, stopDelay)
        handler.postDelayed(object : Runnable {
            override fun run() {
                // A session gone from the queue ends the loop without reposting.
                val current = store.read().sessions.firstOrNull { it.id == sessionId } ?: return
                // File length and growth counters are read and updated under lock, since onFrame
                // may be swapping the writer at the same time.
                val action = synchronized(lock) {
                    val file = writer?.file
                    val length = file?.length() ?: 0L
                    val now = System.currentTimeMillis()
                    recordingHealthAction(
                        current.recordingActive,
                        current.captureState,
                        recorder != null,
                        file?.isFile == true,
                        length,
                        lastObservedLength,
                        lastGrowthMillis,
                        now,
                    ).also { result ->
                        if (result == RecordingHealthAction.HEALTHY) {
                            lastObservedLength = length
                            lastGrowthMillis = now
                            recoveryAttempt = 0
                        }
                    }
                }
                when (action) {
                    // RECOVER ends this loop, and the beginCapture after recovery schedules a new
                    // one; HEALTHY, WAIT and IDLE repost.
                    RecordingHealthAction.RECOVER -> return recover(sessionId)
                    else -> Unit
                }
                handler.postDelayed(this, RECORDING_HEALTH_CHECK_INTERVAL_MILLIS)
            }
        }, RECORDING_HEALTH_CHECK_INTERVAL_MILLIS)
    }

    /** The microphone stalled: keep what was recorded and start it again after a growing delay. */
    private fun recover(sessionId: String) {
        if (recorderFailureAction(recordingActive = true, interruptedForAudioFocus = false)
            != RecorderFailureAction.RecoverSession
        ) return
        // Closes the segment so recorded audio is queued; this also clears the handler, which is
        // why the retry is posted afterwards.
        endCapture()
        updateSession(sessionId) {
            it.clearedCaptureFields().copy(captureState = ReliableRecordingCaptureState.RECOVERING)
        }
        handler.postDelayed({
            // A failed restart recovers again, each time with a larger recoveryAttempt and so a
            // longer delay, until a HEALTHY check resets it.
            runCatching { beginCapture(sessionId) }.onFailure { recover(sessionId) }
        }, recorderRecoveryDelayMillis(++recoveryAttempt))
    }

    /**
     * Read-modify-write of the whole queue through store.update; sessions with other ids pass
     * through unchanged.
     */
    private fun updateSession(id: String, change: (ReliableRecordingSession) -> ReliableRecordingSession) {
        store.update { queue -> queue.copy(sessions = queue.sessions.map { if (it.id == id) change(it) else it }) }
    }

    /**
     * Creates the low-importance channel before building, since a Notification.Builder given a
     * channel id posts to that channel.
     */
    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(NotificationChannel("recording", "录音", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, "recording")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("正在录音")
            .setContentText("录音分段保存，停止后在后台上传")
            .setOngoing(true)
            .build()
    }

    /**
     * Standard 44-byte little-endian RIFF/WAVE PCM header: RIFF size 36 + data, a 16-byte fmt
     * chunk, format 1 (PCM), 1 channel, sample rate, byte rate, block align 2, 16 bits per sample,
     * then the data size.
     */
    private fun wavHeader(pcmBytes: Long): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt((36 + pcmBytes).toInt()); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
        putInt(AndroidStreamingPcmRecorder.SAMPLE_RATE); putInt(PCM_BYTES_PER_SECOND); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(pcmBytes.toInt())
    }.array()
}
