/*
 * Wraps HopuApiClient calls for phone and meeting recordings, adding values the client needs.
 * These are a random UUID for each new remote session, the current timestamp from
 * recordingTimestampNow, and a segment id built from the remote id and index. The worker calls
 * start, then upload once per segment, then complete, passing the id returned by start into the
 * later calls.
 */
package com.lorvetec.workbench.android.audio

import com.lorvetec.workbench.android.api.HopuApiClient
import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.api.HopuPhoneRecordingSegmentDTO
import com.lorvetec.workbench.android.api.HopuPhoneRecordingSessionDTO
import com.lorvetec.workbench.android.api.PhoneRecordingUploadSegment
import com.lorvetec.workbench.android.api.RecordingScene
import java.io.File
import java.util.UUID

class RecordingUploader(private val api: HopuApiClient) {
    /**
     * Each call makes a fresh UUID, so calling twice opens two remote sessions. The worker avoids
     * this by storing the returned id at once.
     */
    suspend fun startPhoneSession(
        patientId: String,
        patientName: String,
        scene: RecordingScene,
    ): HopuPhoneRecordingSessionDTO =
        api.createPhoneRecordingSession(
            localSessionId = UUID.randomUUID().toString(),
            patientId = patientId,
            patientName = patientName,
            scene = scene,
            startedAt = nowText(),
        )

    /**
     * The segment id joins the remote id and the index, for example "abc-3". A retry of the same
     * index therefore sends the same id.
     */
    suspend fun uploadPhoneSegment(
        sessionId: String,
        file: File,
        index: Int,
        durationSeconds: Int,
    ): HopuPhoneRecordingSegmentDTO =
        api.uploadPhoneRecordingSegment(
            PhoneRecordingUploadSegment(
                id = "$sessionId-$index",
                index = index,
                sessionId = sessionId,
                filePath = file.absolutePath,
                durationSeconds = durationSeconds,
            ),
        )

    /**
     * endedAt is the time of this call, which on a delayed run can be long after recording
     * stopped.
     */
    suspend fun completePhoneSession(
        sessionId: String,
        totalDurationSeconds: Int,
        totalSegments: Int,
    ): HopuPhoneRecordingSessionDTO =
        api.completePhoneRecordingSession(
            sessionId = sessionId,
            totalDurationSeconds = totalDurationSeconds,
            totalSegments = totalSegments,
            endedAt = nowText(),
        )

    /**
     * Like startPhoneSession, every call opens a new remote session under a fresh UUID.
     */
    suspend fun startMeetingTaskSession(appointmentDate: String): HopuMeetingTaskRecordingDTO =
        api.createMeetingTaskRecordingSession(
            clientSessionId = UUID.randomUUID().toString(),
            appointmentDate = appointmentDate,
            startedAt = nowText(),
        )

    /**
     * The meeting id serves both as the meeting task id and as the segment's sessionId, and is
     * also part of its segment id.
     */
    suspend fun uploadMeetingSegment(
        meetingId: String,
        appointmentDate: String,
        startedAt: String,
        file: File,
        index: Int,
        durationSeconds: Int,
    ): HopuPhoneRecordingSegmentDTO =
        api.uploadMeetingTaskRecordingSegment(
            meetingTaskId = meetingId,
            segment = PhoneRecordingUploadSegment(
                id = "$meetingId-$index",
                index = index,
                sessionId = meetingId,
                filePath = file.absolutePath,
                durationSeconds = durationSeconds,
            ),
            appointmentDate = appointmentDate,
            startedAt = startedAt,
        )

    suspend fun completeMeetingTask(
        meetingId: String,
        totalDurationSeconds: Int,
        totalSegments: Int,
    ): HopuMeetingTaskRecordingDTO =
        api.completeMeetingTaskRecording(
            meetingId = meetingId,
            totalDurationSeconds = totalDurationSeconds,
            totalSegments = totalSegments,
            endedAt = nowText(),
        )

    private fun nowText(): String = recordingTimestampNow()
}
