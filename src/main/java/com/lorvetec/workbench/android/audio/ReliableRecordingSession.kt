/*
 * Holds the whole state of one recording session as a single immutable, serializable record. It
 * covers the owner, the patient and display labels, start and stop timing, and the capture segment
 * and pause state. It also keeps the flags and idempotency keys for the remote recording, task
 * binding and completion. The type has no methods, so an update means building a new record, which
 * the data class `copy` supports.
 */
package com.lorvetec.workbench.android.audio

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, decoding input that lacks a property with a default gives that
 * default, so only id, ownerUserId, kind and startedAt must be present. Unless given otherwise,
 * captureState starts as RECOVERING and recordingActive as true.
 */
@Serializable
data class ReliableRecordingSession(
    val id: String,
    val ownerUserId: String,
    val kind: ReliableRecordingKind,
    val patientId: String? = null,
    val patientName: String = "",
    val scene: String = "P2 咨询面谈",
    val appointmentDate: String = "",
    val referenceId: String = "",
    val domain: String = "",
    val businessKey: String = "",
    val inputContractVersion: String = "",
    val displaySubject: String = "",
    val displayPatientLabel: String = "",
    val displaySubtitle: String = "",
    val startedAt: String,
    val startedAtEpochMillis: Long = 0,
    val stoppedAt: String? = null,
    val totalDurationSeconds: Int = 0,
    val recordingActive: Boolean = true,
    val remoteComplete: Boolean = false,
    val remoteRecordingId: String = "",
    val taskRecordingBound: Boolean = false,
    val bindPending: Boolean = false,
    val completePending: Boolean = false,
    val taskTranscriptText: String = "",
    val taskOwner: String = "",
    val nextNodeDecision: String = "",
    val proposedNextNodeDecision: String = "",
    val nextNodeDecisionRequired: Boolean = false,
    val consultationCompletionResult: String = "",
    val consultationCompletionResultRequired: Boolean = false,
    val manualArchiveAvailable: Boolean = false,
    val pendingCompletionWrite: Boolean = false,
    val taskLinkComplete: Boolean = false,
    val remoteCompletionIdempotencyKey: String = "",
    val bindIdempotencyKey: String = "",
    val completeIdempotencyKey: String = "",
    val taskBindingIdempotencyConflictRetried: Boolean = false,
    val taskCompletionIdempotencyConflictRetried: Boolean = false,
    val completionBlockedReason: String = "",
    val activeSegmentIndex: Int = 0,
    val activeSegmentFileName: String = "",
    val activeSegmentStartedAtEpochMillis: Long = 0,
    val captureState: ReliableRecordingCaptureState = ReliableRecordingCaptureState.RECOVERING,
    val lastCaptureHeartbeatEpochMillis: Long = 0,
    val isPaused: Boolean = false,
    val pausedAtEpochMillis: Long = 0,
    val switchboardPending: Boolean = false,
    val directUploadTransportFailures: Int = 0,
)
