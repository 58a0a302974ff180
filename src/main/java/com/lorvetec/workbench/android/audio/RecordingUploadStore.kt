/*
 * Keeps the recording upload queue as one JSON file under the app's files directory, with segment
 * audio in per-session folders beside it, and derives capture, duration and task-snapshot views
 * from that queue. Every read, write and update in RecordingUploadStore holds one process-wide
 * lock, and update wraps read-modify-write, so each mutator replaces the whole queue. read also
 * repairs stored data: a corrupt file is set aside, segments whose audio is gone become MISSING,
 * and older segments gain a hash and size. prepareOwner ties the stored data to one signed-in user
 * and wipes it when that user changes.
 */
package com.lorvetec.workbench.android.audio

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Segment states still counted as upload work. UPLOADED and MISSING are left out, so
 * hasStrandedUploadWork ignores finished or lost audio.
 */
internal val PENDING_SEGMENT_UPLOAD_STATES = setOf(
    SegmentUploadState.PENDING,
    SegmentUploadState.ISSUED,
    SegmentUploadState.UPLOADING,
    SegmentUploadState.CONFIRMING,
    SegmentUploadState.FAILED,
)

/**
 * Local wall-clock time to the second, with no zone or offset in the text.
 */
private val RECORDING_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

internal fun formatRecordingTimestamp(value: LocalDateTime): String =
    value.format(RECORDING_TIMESTAMP_FORMATTER)

internal fun recordingTimestampNow(): String =
    formatRecordingTimestamp(LocalDateTime.now())

/**
 * A heartbeat older than this, 25 seconds, means capture is no longer taken as live; see
 * isCaptureConfirmed.
 */
internal const val CAPTURE_HEARTBEAT_FRESH_MILLIS = 25_000L
internal const val DIRECT_UPLOAD_TRANSPORT_FAILURE_LIMIT = 2

/**
 * Turns true at the second counted transport failure and stays true while the counter is 2 or
 * more.
 */
internal val ReliableRecordingSession.directUploadTransportBlocked: Boolean
    get() = directUploadTransportFailures >= DIRECT_UPLOAD_TRANSPORT_FAILURE_LIMIT

/**
 * Checks whether a session already holds this exact submission, and completePending must also be
 * set. The incoming transcript is trimmed before comparing, and null decisions compare as empty
 * strings, so a stored blank decision matches a null argument.
 */
internal fun ReliableRecordingSession.matchesVisitTaskSubmission(
    transcriptText: String,
    nextNodeDecision: String?,
    consultationCompletionResult: String?,
): Boolean =
    completePending &&
        taskTranscriptText == transcriptText.trim() &&
        this.nextNodeDecision == nextNodeDecision.orEmpty() &&
        this.consultationCompletionResult == consultationCompletionResult.orEmpty()

/**
 * Live only while the session records and the last heartbeat is positive, not in the future, and
 * at most 25 seconds old. With a heartbeat at 100_000 ms, now 125_000 passes and 125_001 fails. A
 * clock set back below the heartbeat also fails.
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
 * Reports work for this owner that no confirmed capture covers. That is either a stopped session
 * not yet remoteComplete, or an unblocked segment in a pending state whose session's capture is
 * not confirmed. Sessions whose capture is confirmed are left out entirely.
 */
internal fun ReliableRecordingQueue.hasStrandedUploadWork(
    ownerUserId: String,
    nowEpochMillis: Long = System.currentTimeMillis(),
): Boolean {
    val sessionsWithUnreliableCapture = sessions
        .filter { it.ownerUserId == ownerUserId && !it.isCaptureConfirmed(nowEpochMillis) }
    if (sessionsWithUnreliableCapture.any { !it.recordingActive && !it.remoteComplete }) return true
    // Blocked segments do not count; in this file, retryBlockedUploads is what clears that flag.
    val candidateIds = sessionsWithUnreliableCapture.map { it.id }.toSet()
    return segments.any {
        it.sessionId in candidateIds &&
            !it.uploadBlocked &&
            it.state in PENDING_SEGMENT_UPLOAD_STATES
    }
}

/**
 * Adds finished segment durations to the time of the segment still being recorded, and never
 * reports less than the session's stored total.
 */
internal fun ReliableRecordingQueue.recordedDurationSeconds(
    session: ReliableRecordingSession,
    nowEpochMillis: Long = System.currentTimeMillis(),
): Int {
    val segmentSeconds = segments
        .filter { it.sessionId == session.id }
        .sumOf { it.durationSeconds }
    // The open segment counts only while recording, with a start time set and a heartbeat at or
    // after that start. This excludes sessions reset by clearedCaptureFields.
    val activeSeconds = if (
        session.recordingActive &&
        session.captureState == ReliableRecordingCaptureState.RECORDING &&
        session.activeSegmentStartedAtEpochMillis > 0L &&
        session.lastCaptureHeartbeatEpochMillis >= session.activeSegmentStartedAtEpochMillis
    ) {
        // When capture is stale, the clock stops at the last heartbeat. Example: segments of 30
        // and 30 seconds, open segment started at 1_000_000, heartbeat 1_040_000. At now 1_050_000
        // capture is live, giving 60 + 50 = 110. At now 1_100_000 it is stale, giving 60 + 40 =
        // 100.
        val endMillis = if (session.isCaptureConfirmed(nowEpochMillis)) {
            nowEpochMillis
        } else {
            minOf(nowEpochMillis, session.lastCaptureHeartbeatEpochMillis)
        }
        ((endMillis - session.activeSegmentStartedAtEpochMillis).coerceAtLeast(0) / 1_000L).toInt()
    } else {
        0
    }
    // The division above truncates, so 59_999 ms adds 59 seconds. The stored total is used
    // whenever it exceeds the computed sum.
    return maxOf(session.totalDurationSeconds, segmentSeconds + activeSeconds, 0)
}

/** The same count, in the form ui/RecordingScreen calls it. */
@JvmName("recordedDurationSecondsOf")
internal fun recordedDurationSeconds(
    queue: ReliableRecordingQueue,
    session: ReliableRecordingSession,
    nowEpochMillis: Long,
): Int =
    queue.recordedDurationSeconds(session, nowEpochMillis)

/**
 * Zeroes the open-segment pointers and the heartbeat. With heartbeat 0, isCaptureConfirmed is
 * false and recordedDurationSeconds adds no open-segment time.
 */
internal fun ReliableRecordingSession.clearedCaptureFields(): ReliableRecordingSession =
    copy(
        activeSegmentIndex = 0,
        activeSegmentFileName = "",
        activeSegmentStartedAtEpochMillis = 0L,
        lastCaptureHeartbeatEpochMillis = 0L,
    )

/**
 * Reference ids are compared after trimming on both sides, and a blank id gives null. The newest
 * active session wins. If there is none, the newest stopped session whose task link is not
 * complete is reported as STOPPED.
 */
internal fun ReliableRecordingQueue.parallelRecordingSnapshot(
    referenceId: String,
    nowEpochMillis: Long = System.currentTimeMillis(),
): ParallelRecordingTaskSnapshot? {
    val normalizedReferenceId = referenceId.trim()
    if (normalizedReferenceId.isEmpty()) return null
    val owned = sessions.filter { it.referenceId.trim() == normalizedReferenceId }
    owned
        .filter { it.recordingActive }
        .maxByOrNull { it.startedAt }
        ?.let { session ->
            val phase = when {
                // Pause is checked first, so a paused session in RECOVERING still reads as PAUSED.
                session.isPaused -> ParallelRecordingPhase.PAUSED
                session.captureState == ReliableRecordingCaptureState.RECOVERING ->
                    ParallelRecordingPhase.INTERRUPTED
                else -> ParallelRecordingPhase.RECORDING
            }
            // This return leaves the whole function, so the stopped-session search below runs only
            // when no active session matched.
            return ParallelRecordingTaskSnapshot(
                sessionId = session.id,
                phase = phase,
                elapsedSeconds = recordedDurationSeconds(session, nowEpochMillis),
                pausedAtEpochMillis = session.pausedAtEpochMillis,
            )
        }
    // A stopped session reports at least one second, so a zero-length stop still shows 1.
    owned
        .filter { !it.recordingActive && !it.taskLinkComplete }
        .maxByOrNull { it.startedAt }
        ?.let { session ->
            return ParallelRecordingTaskSnapshot(
                sessionId = session.id,
                phase = ParallelRecordingPhase.STOPPED,
                elapsedSeconds = recordedDurationSeconds(session, nowEpochMillis).coerceAtLeast(1),
            )
        }
    return null
}

/**
 * Switchboard sessions still to be linked to a task, excluding any whose completion has been
 * blocked with a reason.
 */
internal fun ReliableRecordingQueue.unfinishedSwitchboardSessions(): List<ReliableRecordingSession> =
    sessions.filter { it.switchboardPending && !it.taskLinkComplete && it.completionBlockedReason.isBlank() }

/**
 * Active, unpaused recordings that are not switchboard sessions.
 */
internal fun ReliableRecordingQueue.foreignActiveRecordingSessions(): List<ReliableRecordingSession> =
    sessions.filter { it.recordingActive && !it.isPaused && !it.switchboardPending }

/**
 * Every active paused session, whether it is a switchboard session or not.
 */
internal fun ReliableRecordingQueue.parkedSwitchboardSessions(): List<ReliableRecordingSession> =
    sessions.filter { it.recordingActive && it.isPaused }

/**
 * Unlike parallelRecordingSnapshot, the reference id is matched exactly without trimming, and
 * finished sessions are included.
 */
internal fun ReliableRecordingQueue.taskRecordingSnapshot(
    referenceId: String,
    serverRecordingId: String? = null,
    serverDurationSeconds: Int = 0,
): TaskRecordingSnapshot? {
    val session = sessions
        .filter { it.referenceId == referenceId }
        .maxByOrNull { it.startedAt }
    // Local and server durations are combined by taking the larger. The server recording id fills
    // in only when the session has none.
    if (session != null) {
        return TaskRecordingSnapshot(
            localRecordingId = session.id,
            recordingActive = session.recordingActive,
            captureState = session.captureState,
            totalDurationSeconds = maxOf(
                recordedDurationSeconds(session),
                serverDurationSeconds.coerceAtLeast(0),
            ),
            taskSubmissionRequested = session.completePending,
            remoteRecordingId = session.remoteRecordingId.ifBlank { serverRecordingId.orEmpty() },
        )
    }
    // Without a local session, a non-blank server recording id still yields a STOPPED snapshot
    // with an empty local id; otherwise the result is null.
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

/**
 * Streams the file through SHA-256 in buffer-sized chunks and returns 64 lowercase hex characters.
 * A missing or unreadable file throws, and callers here wrap the call in runCatching.
 */
internal fun recordingSha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            // read returns -1 at end of stream, which ends the loop.
            if (read <= 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
}

/**
 * Owns the queue file, the per-session audio folders and the stored owner id. Separate instances
 * coordinate because all file access goes through the shared ioLock rather than per-instance
 * state.
 */
class RecordingUploadStore(private val context: Context) {
    /**
     * Unknown keys are ignored, so queue JSON carrying extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val root = File(context.filesDir, "recording-uploads")
    private val queueFile = File(root, "upload-queue.json")
    private val ownerPrefs = context.getSharedPreferences(OWNER_PREFS, Context.MODE_PRIVATE)

    /**
     * Returns the queue after repair. A missing file yields an empty queue without creating the
     * file. An undecodable file is renamed to a timestamped corrupt backup, or deleted if renaming
     * fails, and an empty queue is written in its place.
     */
    fun read(): ReliableRecordingQueue = synchronized(ioLock) {
        root.mkdirs()
        val stored = if (!queueFile.isFile) {
            ReliableRecordingQueue()
        } else {
            runCatching { json.decodeFromString<ReliableRecordingQueue>(queueFile.readText()) }
                .getOrElse {
                    val backup = File(root, "upload-queue-corrupt-${System.currentTimeMillis()}.json")
                    if (!queueFile.renameTo(backup)) queueFile.delete()
                    ReliableRecordingQueue().also(::write)
                }
        }
        stored.let { queue ->
            val normalizedSessionIds = linkedSetOf<String>()
            // Each segment not yet uploaded whose audio is gone becomes MISSING. This check comes
            // before the metadata fill, so hashing is only tried on files that exist.
            val upgradedSegments = queue.segments.map segment@{ segment ->
                val file = segmentFile(segment)
                if (segment.state != SegmentUploadState.UPLOADED && !file.isFile) {
                    return@segment segment.copy(state = SegmentUploadState.MISSING)
                }
                // Segments from older queues that lack hash, size, overlap, file name or content
                // type get them filled: hash and size from the file, overlap 0, the file's own
                // name, audio/mp4, and direct upload off.
                if (
                    segment.state != SegmentUploadState.UPLOADED &&
                    (
                        segment.declaredSHA256 == null ||
                            segment.sizeBytes == null ||
                            segment.overlapSeconds == null ||
                            segment.filename == null ||
                            segment.contentType == null
                        )
                ) {
                    return@segment runCatching {
                        segment.copy(
                            declaredSHA256 = recordingSha256Hex(file),
                            sizeBytes = file.length(),
                            overlapSeconds = segment.overlapSeconds ?: 0,
                            filename = segment.filename ?: file.name,
                            contentType = segment.contentType ?: "audio/mp4",
                            usesDirectUpload = segment.usesDirectUpload ?: false
                        )
                    }.getOrElse {
                        // If hashing throws, the segment is blocked for manual review and its
                        // session is remembered. That session then gets the same fixed message as
                        // its completion block.
                        normalizedSessionIds += segment.sessionId
                        segment.copy(
                            uploadBlocked = true,
                            uploadError = "录音队列升级失败，音频已保留，请人工诊断",
                            manualReviewRequired = true
                        )
                    }
                }
                segment
            }
            var result = queue.copy(segments = upgradedSegments)
            if (normalizedSessionIds.isNotEmpty()) {
                result = result.copy(
                    sessions = result.sessions.map { session ->
                        if (session.id in normalizedSessionIds) {
                            session.copy(
                                completionBlockedReason = "录音队列升级失败，音频已保留，请人工诊断"
                            )
                        } else session
                    }
                )
            }
            // A repaired queue is saved only when nothing failed and something changed. After a
            // failure, the blocked flags exist only in the returned value and are recomputed on
            // every read until a caller writes it, as update does.
            if (normalizedSessionIds.isEmpty() && result != queue) write(result)
            result
        }
    }

    /**
     * Writes to a uniquely named temporary file and renames it over the queue file, so a reader
     * does not see a half-written queue when the rename works. If the rename fails, the content is
     * copied and the temporary file removed.
     */
    fun write(queue: ReliableRecordingQueue) = synchronized(ioLock) {
        root.mkdirs()
        val temporary = File(root, "upload-queue-${UUID.randomUUID()}.tmp")
        temporary.writeText(json.encodeToString(queue))
        if (!temporary.renameTo(queueFile)) {
            temporary.copyTo(queueFile, overwrite = true)
            temporary.delete()
        }
    }

    /**
     * Read-modify-write under the lock: block sees the repaired queue, and its result is written
     * and returned. Because the lock is reentrant, the nested read and write calls do not
     * deadlock, and no other store call in the process can interleave.
     */
    fun update(block: (ReliableRecordingQueue) -> ReliableRecordingQueue): ReliableRecordingQueue =
        synchronized(ioLock) {
            val updated = block(read())
            write(updated)
            updated
        }

    /**
     * Creates the folder as a side effect. Even lookups through segmentFile, including those in
     * read, leave a session folder behind.
     */
    fun directory(sessionId: String): File = File(root, sessionId).apply { mkdirs() }

    fun segmentFile(segment: ReliableRecordingSegment): File =
        File(directory(segment.sessionId), segment.fileName)

    /**
     * The index is zero-padded to four digits, so 7 gives segment-0007.m4a; indices above 9999
     * simply get more digits.
     */
    fun newSegmentFile(sessionId: String, index: Int): File =
        File(directory(sessionId), "segment-%04d.m4a".format(index))

    /**
     * Binds stored data to one user and throws IllegalArgumentException for a blank id. The whole
     * root, audio included, is deleted and an empty queue written in three cases: the saved owner
     * differs, any session has another owner (a blank owner counts as another), or there is no
     * saved owner and a queue file holds segments but no sessions.
     */
    fun prepareOwner(ownerUserId: String) = synchronized(ioLock) {
        require(ownerUserId.isNotBlank()) { "登录用户缺失" }
        val existingQueue = read()
        val storedOwner = ownerPrefs.getString(OWNER_KEY, null)
        val hasSessionsForOtherOwner = existingQueue.sessions.any { it.ownerUserId != ownerUserId }
        // A fresh install does not trip this check, because read does not create the queue file
        // when none exists.
        val probablyPreviousOwner =
            storedOwner == null &&
                queueFile.isFile &&
                existingQueue.sessions.isEmpty() &&
                existingQueue.segments.isNotEmpty()
        if (
            (storedOwner != null && storedOwner != ownerUserId) ||
            hasSessionsForOtherOwner ||
            probablyPreviousOwner
        ) {
            root.deleteRecursively()
            write(ReliableRecordingQueue())
        }
        // apply saves the owner asynchronously; the wipe above has already finished by then.
        ownerPrefs.edit().putString(OWNER_KEY, ownerUserId).apply()
    }

    /**
     * Folder removal and the queue edit share one lock hold. No read in this process can land
     * between them, see the segments after their files are gone, and mark them MISSING.
     */
    fun deleteCompletedSession(sessionId: String) {
        synchronized(ioLock) {
            root.resolve(sessionId).takeIf { it.isDirectory }?.deleteRecursively()
            update { queue ->
                queue.copy(
                    sessions = queue.sessions.filterNot { it.id == sessionId },
                    segments = queue.segments.filterNot { it.sessionId == sessionId }
                )
            }
        }
    }

    /**
     * Clears blocks so uploads can run again. Blocked sessions without a reference id are just
     * unblocked. Those with one also get fresh bind and complete keys and lose their pending
     * flags.
     */
    fun retryBlockedUploads() {
        update { queue ->
            queue.copy(
                sessions = queue.sessions.map { session ->
                    if (session.completionBlockedReason.isBlank()) {
                        session
                    } else if (session.referenceId.isBlank()) {
                        session.copy(completionBlockedReason = "")
                    } else {
                        session.copy(
                            bindIdempotencyKey = newIdempotencyKey("growth-task-recording-bind"),
                            completeIdempotencyKey = newIdempotencyKey("growth-task-recording-complete"),
                            bindPending = false,
                            completePending = false,
                            completionBlockedReason = ""
                        )
                    }
                },
                segments = queue.segments.map { segment ->
                    if (!segment.uploadBlocked) return@map segment
                    // A segment that failed content validation is rehashed and treated as new: a
                    // fresh id, PENDING state, new hash and size, and the direct-upload choice
                    // reset to null.
                    val contentChanged = segment.contentValidationFailures > 0
                    val file = segmentFile(segment)
                    val digest: String? = if (contentChanged) {
                        runCatching { recordingSha256Hex(file) }.getOrNull()
                    } else {
                        segment.declaredSHA256
                    }
                    // Rehash failure or a vanished file leaves the segment blocked and flags it
                    // for manual review.
                    if (contentChanged && (digest == null || !file.isFile)) {
                        segment.copy(
                            uploadError = "录音重算失败，音频已保留，请人工诊断",
                            manualReviewRequired = true
                        )
                    } else {
                        segment.copy(
                            id = if (contentChanged) UUID.randomUUID().toString() else segment.id,
                            state = if (contentChanged) {
                                SegmentUploadState.PENDING
                            } else {
                                // Unchanged content keeps its id and hash and returns as FAILED,
                                // which still counts as pending work.
                                SegmentUploadState.FAILED
                            },
                            uploadBlocked = false,
                            uploadError = "",
                            declaredSHA256 = digest,
                            sizeBytes = if (contentChanged) file.length() else segment.sizeBytes,
                            usesDirectUpload = if (contentChanged) null else segment.usesDirectUpload,
                            manualReviewRequired = false
                        )
                    }
                }
            )
        }
    }

    /**
     * An unknown session id changes nothing, though the queue is still rewritten.
     */
    fun blockSessionCompletion(sessionId: String, reason: String) {
        update { queue ->
            queue.copy(
                sessions = queue.sessions.map { session ->
                    if (session.id == sessionId) session.copy(completionBlockedReason = reason) else session
                }
            )
        }
    }

    /**
     * Stopped sessions without a reason take this one, and earlier reasons stay. Every segment
     * neither uploaded nor already blocked becomes FAILED and blocked with the reason, MISSING
     * ones included.
     */
    fun blockAutomaticRetries(reason: String) {
        update { queue ->
            queue.copy(
                sessions = queue.sessions.map { session ->
                    if (
                        !session.recordingActive &&
                        session.completionBlockedReason.isBlank()
                    ) {
                        session.copy(completionBlockedReason = reason)
                    } else {
                        session
                    }
                },
                segments = queue.segments.map { segment ->
                    if (segment.state == SegmentUploadState.UPLOADED || segment.uploadBlocked) {
                        segment
                    } else {
                        segment.copy(
                            state = SegmentUploadState.FAILED,
                            uploadBlocked = true,
                            uploadError = reason
                        )
                    }
                }
            )
        }
    }

    /**
     * Fills only blank keys, so repeated calls return the same keys and retried requests stay
     * idempotent. Returns the updated session, or null if the id is absent; result is set inside
     * the block, which update runs before returning.
     */
    fun ensureSessionIdempotencyKeys(sessionId: String): ReliableRecordingSession? {
        var result: ReliableRecordingSession? = null
        update { queue ->
            queue.copy(
                sessions = queue.sessions.map { session ->
                    if (session.id != sessionId) return@map session
                    session.copy(
                        bindIdempotencyKey = session.bindIdempotencyKey.ifBlank {
                            newIdempotencyKey("growth-task-recording-bind")
                        },
                        completeIdempotencyKey = session.completeIdempotencyKey.ifBlank {
                            newIdempotencyKey("growth-task-recording-complete")
                        }
                    ).also { result = it }
                }
            )
        }
        return result
    }

    /**
     * Replaces the idempotency key of the given phase after a conflict.
     * Returns whether the session was found.
     */
    fun rotateVisitTaskIdempotencyKeyAfterConflict(
        sessionId: String,
        phase: VisitTaskIdempotencyPhase
    ): Boolean {
        var rotated = false
        update { queue ->
            queue.copy(
                sessions = queue.sessions.map { session ->
                    if (session.id != sessionId) return@map session
                    // BINDING gets a new bind key, stays bind-pending only while no reference id
                    // exists, and drops any pending completion. COMPLETION gets a new complete key
                    // and is complete-pending exactly when a reference id exists. A missing
                    // session returns false, though the queue is still rewritten.
                    when (phase) {
                        VisitTaskIdempotencyPhase.BINDING -> session.copy(
                            bindIdempotencyKey = newIdempotencyKey("growth-task-recording-bind"),
                            bindPending = session.referenceId.isBlank(),
                            completePending = false
                        )
                        VisitTaskIdempotencyPhase.COMPLETION -> session.copy(
                            completeIdempotencyKey = newIdempotencyKey("growth-task-recording-complete"),
                            completePending = session.referenceId.isNotBlank()
                        )
                    }.also { rotated = true }
                }
            )
        }
        return rotated
    }

    fun detachSwitchboardSession(sessionId: String) {
        update { queue ->
            queue.copy(
                sessions = queue.sessions.map { session ->
                    if (session.id != sessionId) return@map session
                    // Moves the session into the growth domain keyed by its reference id and
                    // clears the display fields. It keeps only the pending flag that fits: bind
                    // without a reference id, complete with one.
                    session.copy(
                        domain = AgentBackendService.DOMAIN_GROWTH,
                        businessKey = session.referenceId,
                        inputContractVersion = "",
                        displaySubject = "",
                        displayPatientLabel = "",
                        displaySubtitle = "",
                        bindIdempotencyKey = session.bindIdempotencyKey.ifBlank {
                            newIdempotencyKey("growth-task-recording-bind")
                        },
                        completeIdempotencyKey = session.completeIdempotencyKey.ifBlank {
                            newIdempotencyKey("growth-task-recording-complete")
                        },
                        bindPending = session.bindPending && session.referenceId.isBlank(),
                        completePending = session.completePending && session.referenceId.isNotBlank(),
                        pendingCompletionWrite = false
                    )
                }
            )
        }
    }

    /**
     * Marks every visit-task session that is unassigned or already on this reference id and whose
     * stored decisions agree. Stored transcript and decisions win over the new ones. Returns true
     * if any session matched.
     */
    fun requestVisitTaskSubmission(
        referenceId: String,
        transcriptText: String,
        nextNodeDecision: String?,
        consultationCompletionResult: String?
    ): Boolean {
        var result = false
        update { queue ->
            queue.copy(
                sessions = queue.sessions.map { session ->
                    // Another task's recording stays with its task.
                    if (session.domain != AgentBackendService.DOMAIN_VISIT_TASK
                        || session.referenceId.isNotBlank() && session.referenceId != referenceId
                    ) {
                        return@map session
                    }
                    // Agreement holds when no decision is required, none is stored, or the
                    // argument is null. For a session that requires a decision and has A proposed,
                    // passing B skips it, while passing null or A marks it.
                    val nodeMatches =
                        !session.nextNodeDecisionRequired ||
                            session.proposedNextNodeDecision.isBlank() ||
                            nextNodeDecision == null ||
                            session.proposedNextNodeDecision == nextNodeDecision
                    val consultationMatches =
                        !session.consultationCompletionResultRequired ||
                            session.consultationCompletionResult.isBlank() ||
                            consultationCompletionResult == null ||
                            session.consultationCompletionResult == consultationCompletionResult
                    if (!nodeMatches || !consultationMatches) {
                        return@map session
                    }
                    result = true
                    session.copy(
                        referenceId = referenceId,
                        taskTranscriptText = session.taskTranscriptText.ifBlank {
                            transcriptText
                        },
                        nextNodeDecision = session.nextNodeDecision.ifBlank {
                            nextNodeDecision.orEmpty()
                        },
                        consultationCompletionResult = session.consultationCompletionResult.ifBlank {
                            consultationCompletionResult.orEmpty()
                        },
                        bindPending = false,
                        completePending = true,
                        manualArchiveAvailable = false
                    )
                }
            )
        }
        return result
    }

    companion object {
        /**
         * Held in the companion so every RecordingUploadStore instance in the process, such as the
         * one recover creates, shares one lock.
         */
        private val ioLock = Any()
        private const val OWNER_PREFS = "hopu_recording_uploads"
        private const val OWNER_KEY = "owner_user_id"

        /**
         * Keys are an android prefix, the scope, then a random UUID. With the scopes used here,
         * they stay well below the 128-character cap.
         */
        private fun newIdempotencyKey(scope: String): String =
            "android:$scope:${UUID.randomUUID()}".take(128)

        /**
         * Same local timestamp text as recordingTimestampNow.
         */
        fun now(): String = recordingTimestampNow()
    }
}
