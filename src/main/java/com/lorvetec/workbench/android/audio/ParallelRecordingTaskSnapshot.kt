/*
 * Session snapshot mapped to a row state; a zero pausedAtEpochMillis never counts as expired.
 */
package com.lorvetec.workbench.android.audio

internal data class ParallelRecordingTaskSnapshot(
    val sessionId: String,
    val phase: ParallelRecordingPhase,
    val elapsedSeconds: Int,
    val pausedAtEpochMillis: Long = 0L,
)
