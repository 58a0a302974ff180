package com.lorvetec.workbench.android.audio

import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

internal val PENDING_SEGMENT_UPLOAD_STATES = setOf(
    SegmentUploadState.PENDING,
    SegmentUploadState.ISSUED,
    SegmentUploadState.UPLOADING,
    SegmentUploadState.CONFIRMING,
    SegmentUploadState.FAILED,
)

private val RECORDING_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

internal fun formatRecordingTimestamp(value: LocalDateTime): String =
    value.format(RECORDING_TIMESTAMP_FORMATTER)

internal fun recordingTimestampNow(): String =
    formatRecordingTimestamp(LocalDateTime.now())

internal const val CAPTURE_HEARTBEAT_FRESH_MILLIS = 25_000L
internal const val DIRECT_UPLOAD_TRANSPORT_FAILURE_LIMIT = 2

/**
 * Blocked from the second failure on: 1 failure is still allowed, 2 blocks.
 */
internal val ReliableRecordingSession.directUploadTransportBlocked: Boolean
    get() = directUploadTransportFailures >= DIRECT_UPLOAD_TRANSPORT_FAILURE_LIMIT

/**
 * Only the incoming transcript is trimmed. A match therefore needs the stored text to have no
 * surrounding whitespace.
 */
internal fun ReliableRecordingSession.matchesVisitTaskSubmission(
    transcriptText: String,
    nextNodeDecision: String?,
    consultationCompletionResult: String?,
): Boolean =
    taskSubmissionRequested &&
        taskTranscriptText == transcriptText.trim() &&
        taskNextNodeDecision == nextNodeDecision &&
        taskConsultationCompletionResult == consultationCompletionResult

/**
 * Zero means no heartbeat yet, and a heartbeat later than now is rejected. Example: heartbeat
 * 100_000, now 125_000 is confirmed; now 125_001 is not.
 */
internal fun ReliableRecordingSession.isCaptureConfirmed(
    nowEpochMillis: Long = System.currentTimeMillis(),
): Boolean =
    recordingActive &&
        captureState == ReliableRecordingCaptureState.RECORDING &&
        lastCaptureHeartbeatEpochMillis > 0L &&
        nowEpochMillis >= lastCaptureHeartbeatEpochMillis &&
        nowEpochMillis - lastCaptureHeartbeatEpochMillis <= CAPTURE_HEARTBEAT_FRESH_MILLIS

/**
 * Only this owner's sessions whose capture is not confirmed count. A stopped session that is not
 * remote-complete is stranded even with no segments.
 */
internal fun ReliableRecordingQueue.hasStrandedUploadWork(
    ownerUserId: String,
    nowEpochMillis: Long = System.currentTimeMillis(),
): Boolean {
    val sessionsWithUnreliableCapture = sessions
        .filter { it.ownerUserId == ownerUserId && !it.isCaptureConfirmed(nowEpochMillis) }
    if (sessionsWithUnreliableCapture.any { !it.recordingActive && !it.remoteComplete }) return true
    val candidateIds = sessionsWithUnreliableCapture.map { it.id }.toSet()
    return segments.any {
        it.sessionId in candidateIds &&
            !it.uploadBlocked &&
            it.state in PENDING_SEGMENT_UPLOAD_STATES
    }
}

internal fun ReliableRecordingQueue.recordedDurationSeconds(
    session: ReliableRecordingSession,
    nowEpochMillis: Long = System.currentTimeMillis(),
): Int {
    val segmentSeconds = segments
        .filter { it.sessionId == session.id }
        .sumOf { it.durationSeconds }
    // The open segment is counted only while recording and only if a heartbeat arrived after it
    // started.
    val activeSeconds = if (
        session.recordingActive &&
        session.captureState == ReliableRecordingCaptureState.RECORDING &&
        session.activeSegmentStartedAtEpochMillis > 0L &&
        session.lastCaptureHeartbeatEpochMillis >= session.activeSegmentStartedAtEpochMillis
    ) {
        // A stale heartbeat freezes the count at the last heartbeat. Example: started 10_000,
        // heartbeat 40_000, now 90_000 gives 30 s, not 80 s.
        val endMillis = if (session.isCaptureConfirmed(nowEpochMillis)) {
            nowEpochMillis
        } else {
            minOf(nowEpochMillis, session.lastCaptureHeartbeatEpochMillis)
        }
        ((endMillis - session.activeSegmentStartedAtEpochMillis).coerceAtLeast(0) / 1_000L).toInt()
    } else {
        0
    }
    // Never below the stored total or zero, even if segment data lags.
    return maxOf(session.totalDurationSeconds, segmentSeconds + activeSeconds, 0)
}

internal fun ReliableRecordingSession.clearedCaptureFields(): ReliableRecordingSession =
    copy(
        activeSegmentIndex = 0,
        activeSegmentPath = "",
        activeSegmentStartedAtEpochMillis = 0L,
        lastCaptureHeartbeatEpochMillis = 0L,
    )

internal fun ReliableRecordingQueue.parallelRecordingSnapshot(
    referenceId: String,
    nowEpochMillis: Long = System.currentTimeMillis(),
): ParallelRecordingTaskSnapshot? {
    val normalizedReferenceId = referenceId.trim()
    if (normalizedReferenceId.isEmpty()) return null
    // Reference ids are compared trimmed on both sides.
    val owned = sessions.filter { it.referenceId.trim() == normalizedReferenceId }
    // An active session wins over stopped ones. Among several, the latest startedAt is used.
    owned
        .filter { it.recordingActive }
        .maxByOrNull { it.startedAt }
        ?.let { session ->
            val phase = when {
                session.isPaused -> ParallelRecordingPhase.PAUSED
                session.captureState == ReliableRecordingCaptureState.RECOVERING ->
                    ParallelRecordingPhase.INTERRUPTED
                else -> ParallelRecordingPhase.RECORDING
            }
            return ParallelRecordingTaskSnapshot(
                localRecordingId = session.id,
                phase = phase,
                elapsedSeconds = recordedDurationSeconds(session, nowEpochMillis),
                pausedAtEpochMillis = session.pausedAtEpochMillis,
            )
        }
    owned
        .filter { !it.recordingActive && !it.taskLinkComplete }
        .maxByOrNull { it.startedAt }
        ?.let { session ->
            return ParallelRecordingTaskSnapshot(
                localRecordingId = session.id,
                phase = ParallelRecordingPhase.STOPPED,
                elapsedSeconds = recordedDurationSeconds(session, nowEpochMillis).coerceAtLeast(1),
            )
        }
    return null
}

internal fun ReliableRecordingQueue.unfinishedSwitchboardSessions(): List<ReliableRecordingSession> =
    sessions.filter { it.switchboardPending && !it.taskLinkComplete && it.completionBlockedReason.isBlank() }

internal fun ReliableRecordingQueue.foreignActiveRecordingSessions(): List<ReliableRecordingSession> =
    sessions.filter { it.recordingActive && !it.isPaused && !it.switchboardPending }

internal fun ReliableRecordingQueue.parkedSwitchboardSessions(): List<ReliableRecordingSession> =
    sessions.filter { it.recordingActive && it.isPaused }

internal fun ReliableRecordingQueue.taskRecordingSnapshot(
    referenceId: String,
    serverRecordingId: String? = null,
    serverDurationSeconds: Int = 0,
): TaskRecordingSnapshot? {
    val session = sessions
        .filter { it.referenceId == referenceId }
        .maxByOrNull { it.startedAt }
    if (session != null) {
        return TaskRecordingSnapshot(
            localRecordingId = session.id,
            recordingActive = session.recordingActive,
            captureState = session.captureState,
            totalDurationSeconds = maxOf(
                recordedDurationSeconds(session),
                serverDurationSeconds.coerceAtLeast(0),
            ),
            taskSubmissionRequested = session.taskSubmissionRequested,
            remoteRecordingId = session.remoteRecordingId.ifBlank { serverRecordingId.orEmpty() },
        )
    }
    // With no local session, a snapshot comes only from a non-blank server id. Its duration is the
    // server value, with negatives clamped to 0.
    val normalizedServerRecordingId = serverRecordingId?.trim().orEmpty()
    if (normalizedServerRecordingId.isEmpty()) return null
    return TaskRecordingSnapshot(
        localRecordingId = "",
        recordingActive = false,
        captureState = ReliableRecordingCaptureState.STOPPED,
        totalDurationSeconds = serverDurationSeconds.coerceAtLeast(0),
        taskSubmissionRequested = false,
        remoteRecordingId = normalizedServerRecordingId,
    )
}

internal fun recordingSha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read <= 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Lowercase hex, two characters per byte: 64 characters in all.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
}
