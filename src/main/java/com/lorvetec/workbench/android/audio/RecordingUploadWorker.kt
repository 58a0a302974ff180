/*
 * Uploads locally stored recordings in the background. doWork holds a process-wide mutex and walks
 * every stored session. For each one, uploadSession opens a remote session, sends its segments,
 * completes it, links it to its task and removes it. Each step writes its progress back to
 * RecordingUploadStore, so a run that is stopped resumes where it left off. Each error takes one
 * of three paths: retry the whole run, block one segment or session, or end at once when sign-in
 * has expired. Top-level helpers hold the retry rules, the blocking messages, the sweep interval
 * and the WorkManager replace policies.
 */
package com.lorvetec.workbench.android.audio

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkerParameters
import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuApiException
import com.lorvetec.workbench.android.api.RecordingScene
import com.lorvetec.workbench.android.session.SecureTokenStore
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Period of the periodic sweep, in minutes.
 */
internal const val RECORDING_UPLOAD_SWEEP_INTERVAL_MINUTES = 15L

/**
 * doWork compares runAttemptCount + 1 with this value, and runAttemptCount starts at 0. On the
 * tenth run (count 9) the check 9 + 1 < 10 is false, so a retryable error blocks automatic retries
 * instead of asking for another run.
 */
internal const val MAX_RECORDING_UPLOAD_ATTEMPTS = 10

/**
 * With APPEND_OR_REPLACE, a new request queues after unique work that is still pending. If the
 * existing chain has failed or been cancelled, the new request replaces it instead of failing with
 * it.
 */
internal fun recordingUploadExistingWorkPolicy(): ExistingWorkPolicy =
    ExistingWorkPolicy.APPEND_OR_REPLACE

/**
 * REPLACE cancels any existing unique work of the same name and starts the new request in its
 * place.
 */
internal fun recordingUploadRecoveryPolicy(): ExistingWorkPolicy =
    ExistingWorkPolicy.REPLACE

/**
 * Status 408, 429 and any status of 500 or above count as retryable, and so does any IOException.
 * A 404 or 409 returns false, so doWork blocks that session instead of retrying.
 */
internal fun isRetryableRecordingUploadError(error: Throwable): Boolean = when (error) {
    is HopuApiException ->
        error.statusCode == 408 || error.statusCode == 429 || error.statusCode >= 500
    is IOException -> true
    else -> false
}

/**
 * Both the status and the server code must match, so a 409 with any other code is not treated as
 * an idempotency conflict.
 */
internal fun isVisitTaskIdempotencyConflict(error: HopuApiException): Boolean =
    error.statusCode == 409 && error.code == "IDEMPOTENCY_CONFLICT"

internal fun recordingUploadBlockedMessage(error: Throwable): String =
    when (error) {
        is HopuApiException -> {
            // A 409 gets a task-state conflict text, and any other 4xx gets a not-accepted text.
            // Both embed the server message and ask for a manual retry.
            if (error.statusCode == 409) {
                "录音任务状态冲突：${error.message}。请确认任务状态后手动重试"
            } else if (error.statusCode in 400..499) {
                "录音上传请求未被接受：${error.message}。请检查后手动重试"
            } else {
                // Any other status, such as a 5xx after retries run out, passes the server message
                // through unchanged.
                error.message
            }
        }
        else -> "录音后台处理异常，自动重试已停止，请手动重试"
    }

/**
 * Uploads every stored session in turn: opens its remote session, sends its finished segments in
 * index order, completes it once recording has stopped, links it to its task, then drops the local
 * copy. A retryable error retries the run, and after MAX_RECORDING_UPLOAD_ATTEMPTS runs automatic
 * retries are blocked; any other error blocks that segment or session until a manual retry
 * (RecordingUploadScheduler.recover with retryBlocked).
 */
class RecordingUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * The worker keeps no state of its own, so every decision below is read back from this store.
     */
    private val store = RecordingUploadStore(applicationContext)

    /**
     * The whole run holds the companion mutex, so a second worker in the same process waits
     * instead of uploading the same segments twice.
     */
    override suspend fun doWork(): Result = uploadLock.withLock {
        // Signed out: nothing can be sent now, and the sweep runs again later.
        val token = SecureTokenStore(applicationContext).read() ?: return Result.success()
        // One client is built per run, and every session's uploader shares it and its token.
        val api = HopuApiClient().apply { setAccessToken(token) }
        // A retryable error does not stop the loop, so the other sessions still get their turn.
        // Only the last such error is kept, and it supplies the blocking message.
        var retryError: Throwable? = null
        // The session ids are a snapshot. A session added during the run waits for the next run,
        // and one removed meanwhile is skipped when uploadSession finds no session.
        for (sessionId in store.read().sessions.map { it.id }) {
            try {
                uploadSession(api, RecordingUploader(api), sessionId)
            } catch (error: CancellationException) {
                // Cancellation is rethrown before the catch-all, so a stopped worker is not
                // recorded as a blocked session.
                throw error
            } catch (error: Throwable) {
                when {
                    // Expired sign-in ends the run at once without blocking anything, so the
                    // remaining sessions wait until the user signs in again.
                    error is HopuApiException && error.isAuthExpired -> return Result.failure()
                    // The server lost the remote session: open a new one on the next run.
                    error is HopuApiException && error.isStaleReliableRecordingUpload -> {
                        // The error is also kept as the retry error, so the run asks for a retry
                        // after the reset.
                        resetRemoteSession(sessionId)
                        retryError = error
                    }
                    isRetryableRecordingUploadError(error) -> retryError = error
                    else -> store.blockSessionCompletion(sessionId, recordingUploadBlockedMessage(error))
                }
            }
        }
        // Blocked sessions still count as success here. Only a retryable error reaches the attempt
        // check.
        val error = retryError ?: return Result.success()
        // For example, on the third run runAttemptCount is 2, and since 3 < 10 the run retries.
        if (runAttemptCount + 1 < MAX_RECORDING_UPLOAD_ATTEMPTS) return Result.retry()
        // The message comes from the last retryable error, so the user sees why retrying stopped.
        store.blockAutomaticRetries(recordingUploadBlockedMessage(error))
        Result.failure()
    }

    /**
     * The steps run in a fixed order: open, send, complete, link, delete. Each step is guarded by
     * a stored flag, so a step finished on an earlier run is skipped. The session is re-read after
     * each write, and the method returns quietly if the session has vanished.
     */
    private suspend fun uploadSession(api: HopuApiClient, uploader: RecordingUploader, sessionId: String) {
        // A blank completionBlockedReason means the session is not blocked. A blocked session is
        // skipped until a manual retry clears the reason.
        var session = session(sessionId)?.takeIf { it.completionBlockedReason.isBlank() } ?: return
        val meeting = session.kind == ReliableRecordingKind.MEETING
        if (session.remoteRecordingId.isBlank()) {
            // Stored at once, so a later failure reuses this remote session instead of opening another.
            val remoteId = if (meeting) {
                uploader.startMeetingTaskSession(session.appointmentDate).id
            } else {
                // A stored scene value that matches no RecordingScene falls back to Consultation.
                val scene = RecordingScene.entries.firstOrNull { it.apiValue == session.scene }
                    ?: RecordingScene.Consultation
                // A null patientId is sent as an empty string.
                uploader.startPhoneSession(session.patientId.orEmpty(), session.patientName, scene).id
            }
            session = updateSession(sessionId) { it.copy(remoteRecordingId = remoteId) } ?: return
        }
        // Once remoteComplete is set, a later run skips uploading and completing and goes straight
        // to task linking.
        if (!session.remoteComplete) {
            // Segments go out in ascending index order. The first retryable failure throws and
            // stops the later ones. A non-retryable failure only marks that segment, and the loop
            // continues.
            store.read().segments
                .filter { it.sessionId == sessionId && !it.uploadBlocked && it.state in PENDING_SEGMENT_UPLOAD_STATES }
                .sortedBy { it.index }
                .forEach { uploadSegment(uploader, session, it) }
            // The queue is re-read because uploadSegment has just written new segment states.
            val queue = store.read()
            session = queue.sessions.firstOrNull { it.id == sessionId } ?: return
            // Completed only once recording has stopped and no segment is still to be sent.
            val segments = queue.segments.filter { it.sessionId == sessionId }
            if (session.recordingActive || segments.any { it.state in PENDING_SEGMENT_UPLOAD_STATES }) return
            // recordedDurationSeconds computes the total from the queue, and the total is also
            // stored on the session below.
            val seconds = queue.recordedDurationSeconds(session)
            // Only UPLOADED segments are counted, so segments left in any other non-pending state
            // are not included in the total sent to the server.
            val uploaded = segments.count { it.state == SegmentUploadState.UPLOADED }
            val recordingId = if (meeting) {
                uploader.completeMeetingTask(session.remoteRecordingId, seconds, uploaded).id
            } else {
                // A phone completion may return the recording id at the top level or inside a
                // nested recording. If it returns neither, the stored remote id is kept.
                uploader.completePhoneSession(session.remoteRecordingId, seconds, uploaded).let {
                    it.recordingId ?: it.recording?.id
                }
            }
            // After this write, remoteRecordingId holds the completed recording id whenever the
            // server returned one. That is the id linkTask later sends.
            session = updateSession(sessionId) {
                it.copy(
                    remoteComplete = true,
                    totalDurationSeconds = seconds,
                    remoteRecordingId = recordingId ?: it.remoteRecordingId,
                )
            } ?: return
        }
        // Only sessions with a referenceId are linked.
        if (session.referenceId.isNotBlank() && !session.taskLinkComplete) {
            // When completePending is set, only the completion call is made, even if binding never
            // happened. Otherwise the binding call runs once, until taskRecordingBound is set.
            if (session.completePending) {
                linkTask(api, sessionId, VisitTaskIdempotencyPhase.COMPLETION)
            } else if (!session.taskRecordingBound) {
                linkTask(api, sessionId, VisitTaskIdempotencyPhase.BINDING)
            }
            // The session is re-read so the flags that linkTask just set decide the deletion
            // below.
            session = session(sessionId) ?: return
        }
        // Task, visit-task and switchboard recordings stay until their task submission is linked.
        val awaitsTask = session.referenceId.isNotBlank() ||
            session.domain == AgentBackendService.DOMAIN_VISIT_TASK ||
            session.switchboardPending
        // A phone session with no referenceId, another domain and no switchboard flag is deleted
        // right after completion. A session that has only been bound stays, because
        // taskLinkComplete is still false.
        if (session.taskLinkComplete || !awaitsTask) store.deleteCompletedSession(sessionId)
    }

    private suspend fun uploadSegment(
        uploader: RecordingUploader,
        session: ReliableRecordingSession,
        segment: ReliableRecordingSegment,
    ) {
        // The local file is resolved through the store.
        val file = store.segmentFile(segment)
        // runCatching also catches CancellationException, which is why that exception is rethrown
        // right after.
        val error = runCatching {
            if (session.kind == ReliableRecordingKind.MEETING) {
                uploader.uploadMeetingSegment(
                    session.remoteRecordingId,
                    session.appointmentDate,
                    session.startedAt,
                    file,
                    segment.index,
                    segment.durationSeconds,
                )
            } else {
                uploader.uploadPhoneSegment(session.remoteRecordingId, file, segment.index, segment.durationSeconds)
            }
        }.exceptionOrNull()
        if (error is CancellationException) throw error
        val apiError = error as? HopuApiException
        // A segment the server already holds under this index counts as uploaded.
        if (error == null || apiError?.isPhoneRecordingSegmentAlreadyStored == true) {
            // Success also clears any error text left from an earlier failed attempt.
            return updateSegment(segment.id) { it.copy(state = SegmentUploadState.UPLOADED, uploadError = "") }
        }
        // Expired-auth and stale-session errors count as retry-later here, so doWork receives them
        // and handles them itself.
        val retryLater = isRetryableRecordingUploadError(error) || apiError?.isAuthExpired == true ||
            apiError?.isStaleReliableRecordingUpload == true
        // The segment becomes FAILED and its retryCount grows either way. Only a non-retryable
        // failure sets uploadBlocked, which keeps the segment out of later runs.
        updateSegment(segment.id) {
            it.copy(
                state = SegmentUploadState.FAILED,
                retryCount = it.retryCount + 1,
                uploadBlocked = !retryLater,
                uploadError = recordingUploadBlockedMessage(error),
                manualReviewRequired = apiError?.isImplausiblePhoneRecordingSegment == true,
            )
        }
        // Later segments wait for this one, so the whole run is retried.
        if (retryLater) throw error
    }

    private suspend fun linkTask(api: HopuApiClient, sessionId: String, phase: VisitTaskIdempotencyPhase) {
        // The stored idempotency keys are made sure to exist before the call. Null means the
        // session is gone, and then nothing is sent.
        val session = store.ensureSessionIdempotencyKeys(sessionId) ?: return
        val completing = phase == VisitTaskIdempotencyPhase.COMPLETION
        try {
            // linkOnly is true in the binding phase. Blank decision and result values are sent as
            // null.
            api.submitVisitFlowTaskRecording(
                session.referenceId,
                session.taskTranscriptText,
                session.totalDurationSeconds,
                session.startedAt,
                decision = session.nextNodeDecision.ifBlank { null },
                result = session.consultationCompletionResult.ifBlank { null },
                recordingId = session.remoteRecordingId,
                linkOnly = !completing,
                idempotencyKey = if (completing) session.completeIdempotencyKey else session.bindIdempotencyKey,
            )
        } catch (error: HopuApiException) {
            // Conflict retries are tracked per phase, so a binding retry does not use up the
            // completion retry.
            val retried = if (completing) {
                session.taskCompletionIdempotencyConflictRetried
            } else {
                session.taskBindingIdempotencyConflictRetried
            }
            // One conflict per phase gets a fresh key and a second try; a repeated one blocks the session.
            if (!isVisitTaskIdempotencyConflict(error) || retried) throw error
            // The key is rotated before the flag is set, and the recursive call reads the new key.
            // Because the flag is now true, a second conflict rethrows, so there is at most one
            // extra call.
            store.rotateVisitTaskIdempotencyKeyAfterConflict(sessionId, phase)
            updateSession(sessionId) {
                if (completing) it.copy(taskCompletionIdempotencyConflictRetried = true)
                else it.copy(taskBindingIdempotencyConflictRetried = true)
            }
            return linkTask(api, sessionId, phase)
        }
        // Only a successful call sets the flag for its phase.
        updateSession(sessionId) {
            if (completing) it.copy(taskLinkComplete = true) else it.copy(taskRecordingBound = true)
        }
    }

    /**
     * Each lookup reads the whole queue from the store.
     */
    private fun session(id: String): ReliableRecordingSession? = store.read().sessions.firstOrNull { it.id == id }

    /**
     * Returns the changed session from the queue as written, or null when no session has the id.
     * In that case change is never applied.
     */
    private fun updateSession(
        id: String,
        change: (ReliableRecordingSession) -> ReliableRecordingSession,
    ): ReliableRecordingSession? =
        store.update { queue -> queue.copy(sessions = queue.sessions.map { if (it.id == id) change(it) else it }) }
            .sessions.firstOrNull { it.id == id }

    /**
     * A segment id with no match leaves the queue unchanged.
     */
    private fun updateSegment(id: String, change: (ReliableRecordingSegment) -> ReliableRecordingSegment) {
        store.update { queue -> queue.copy(segments = queue.segments.map { if (it.id == id) change(it) else it }) }
    }

    /**
     * Clearing the remote id makes uploadSession open a new remote session on the next run.
     * UPLOADED segments go back to PENDING so they are sent to it again. FAILED and blocked
     * segments are left as they are.
     */
    private fun resetRemoteSession(sessionId: String) {
        store.update { queue ->
            queue.copy(
                sessions = queue.sessions.map {
                    if (it.id == sessionId) it.copy(remoteRecordingId = "", remoteComplete = false) else it
                },
                segments = queue.segments.map {
                    if (it.sessionId == sessionId && it.state == SegmentUploadState.UPLOADED)
                        it.copy(state = SegmentUploadState.PENDING)
                    else it
                },
            )
        }
    }

    /**
     * The companion object is shared by every worker instance in the process, so all of them lock
     * the same mutex.
     */
    private companion object {
        /** The one-time upload and the periodic sweep never run at the same time. */
        val uploadLock = Mutex()
    }
}
