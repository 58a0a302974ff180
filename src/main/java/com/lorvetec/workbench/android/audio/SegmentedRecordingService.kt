package com.lorvetec.workbench.android.audio

internal const val FALLBACK_MAX_DURATION_MINUTES = 90
internal const val MIN_MAX_DURATION_STOP_DELAY_MILLIS = 1_000L
internal const val RECORDING_HEALTH_CHECK_INTERVAL_MILLIS = 5_000L
internal const val RECORDING_STALLED_AFTER_MILLIS = 20_000L
internal const val RECORDER_FAILURE_GRACE_MILLIS = 1_000L
internal const val MAX_RECORDER_RECOVERY_DELAY_MILLIS = 15_000L

/**
 * Failures during an audio-focus interruption are ignored rather than recovered.
 */
internal fun recorderFailureAction(
    recordingActive: Boolean,
    interruptedForAudioFocus: Boolean,
): RecorderFailureAction =
    if (recordingActive && !interruptedForAudioFocus) RecorderFailureAction.RecoverSession else RecorderFailureAction.Ignore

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
    // Runs before the recorder and file checks, so an inactive or non-recording session never
    // triggers recovery.
    !recordingActive || captureState != ReliableRecordingCaptureState.RECORDING -> RecordingHealthAction.IDLE
    !hasRecorder || !hasFile -> RecordingHealthAction.RECOVER
    fileLength > lastObservedFileLength -> RecordingHealthAction.HEALTHY
    // Zero means no growth has been seen yet, so recovery is immediate. Growth at 10_000 gives
    // WAIT at 25_000 and RECOVER at 31_000.
    lastFileGrowthAtEpochMillis > 0L &&
        nowEpochMillis - lastFileGrowthAtEpochMillis < RECORDING_STALLED_AFTER_MILLIS -> RecordingHealthAction.WAIT
    else -> RecordingHealthAction.RECOVER
}

// Exponential backoff: 1s, 2s, 4s, 8s, 16s (capped at 15s).
internal fun recorderRecoveryDelayMillis(attempt: Int): Long {
    // Attempts of zero or below count as the first attempt. Attempt 5 and later stay at the 15s
    // cap.
    val multiplier = 1L shl (attempt.coerceAtLeast(1) - 1).coerceAtMost(4)
    return (1_000L * multiplier).coerceAtMost(MAX_RECORDER_RECOVERY_DELAY_MILLIS)
}

internal fun effectiveMaxDurationMinutes(
    kind: ReliableRecordingKind,
    maxDurationMinutes: Int?,
    meetingMaxDurationMinutes: Int?,
): Int {
    val raw = when (kind) {
        ReliableRecordingKind.MEETING -> meetingMaxDurationMinutes ?: maxDurationMinutes
        ReliableRecordingKind.PHONE -> maxDurationMinutes
    }
    // Null falls back to 90 minutes. Other values are clamped to 1..1440, so 0 becomes 1.
    return raw?.coerceIn(1, 1_440) ?: FALLBACK_MAX_DURATION_MINUTES
}

internal fun maxDurationStopDelayMillis(
    session: ReliableRecordingSession,
    maxDurationMillis: Long,
    nowEpochMillis: Long,
    recordedSecondsForSession: () -> Int,
): Long {
    val recordedElapsed = recordedSecondsForSession().coerceAtLeast(0) * 1_000L
    // Never below one second. With a 5_400_000 ms maximum and 5_400 s already recorded, the delay
    // is 1_000.
    return (maxDurationMillis - recordedElapsed).coerceAtLeast(MIN_MAX_DURATION_STOP_DELAY_MILLIS)
}

internal fun recordingStartFailureMessage(error: Throwable): String = when (error) {
    is SecurityException -> "没有录音权限，请在系统设置中开启麦克风权限后重试。"
    else -> error.message?.takeIf { it.contains("麦克风") }
        ?: "录音设备启动失败，请确认麦克风未被其他应用占用后重试。"
}

internal fun recoverableRecordingSession(
    queue: ReliableRecordingQueue,
    ownerUserId: String,
): ReliableRecordingSession? = queue.sessions.lastOrNull { session ->
    session.recordingActive && !session.isPaused && session.ownerUserId == ownerUserId
}
