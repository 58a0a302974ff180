/*
 * Holds all stored sessions and segments together. Segments point to their session by sessionId,
 * and both lists default to empty.
 */
package com.lorvetec.workbench.android.audio

import kotlinx.serialization.Serializable

@Serializable
data class ReliableRecordingQueue(
    val sessions: List<ReliableRecordingSession> = emptyList(),
    val segments: List<ReliableRecordingSegment> = emptyList(),
)
