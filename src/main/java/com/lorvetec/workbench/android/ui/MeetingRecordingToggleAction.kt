/*
 * Handles a press of the record button. The press first needs the microphone permission, then
 * either stops the running session or starts a new one through startMeeting. To stop, it reads the
 * upload queue and builds a stopped copy of the active session with its recorded duration. It adds
 * that copy to the local pending meeting rows, then sends the STOP action to
 * SegmentedRecordingService and calls onChanged.
 */
package com.lorvetec.workbench.android.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuMeetingTaskRecordingDTO
import com.lorvetec.workbench.android.audio.RecordingUploadStore
import com.lorvetec.workbench.android.audio.ReliableRecordingCaptureState
import com.lorvetec.workbench.android.audio.SegmentedRecordingService
import com.lorvetec.workbench.android.audio.recordedDurationSeconds
import com.lorvetec.workbench.android.session.AppSession

internal class MeetingRecordingToggleAction(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onChanged: () -> Unit,
    private val activeSessionId: MutableState<String?>,
    private val session: AppSession,
    private val anotherRecordingActive: MutableState<Boolean>,
    private val selectedAppointmentDate: MutableState<String>,
    private val permissionMessage: MutableState<String?>,
    private val meetings: MutableState<List<HopuMeetingTaskRecordingDTO>>,
    private val localPendingMeetings: MutableState<List<HopuMeetingTaskRecordingDTO>>,
) : () -> Unit {
    override fun invoke() {
            // Without RECORD_AUDIO, this press only launches the permission request and returns,
            // so it neither starts nor stops a recording.
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                return
            }
            if (activeSessionId.value != null) {
                val stoppedAt = RecordingUploadStore.now()
                val queue = RecordingUploadStore(context).read()
                val activeRecording = queue.sessions.firstOrNull { it.id == activeSessionId.value }
                // If the active id is not in the queue, no pending row is added, but the service
                // still receives the STOP action below.
                if (activeRecording != null) {
                    val stopped = activeRecording.copy(
                        stoppedAt = stoppedAt,
                        totalDurationSeconds = queue.recordedDurationSeconds(activeRecording),
                        recordingActive = false,
                        captureState = ReliableRecordingCaptureState.STOPPED,
                    )
                    // The stopped row is merged with the server meetings and then filtered back to
                    // local pending rows, so localPendingMeetings keeps only rows that
                    // isLocalPendingMeeting accepts.
                    localPendingMeetings.value =
                        mergeMeetingHistoryWithPendingLocal(meetings.value, localPendingMeetings.value + pendingMeetingHistoryRow(stopped)).filter(::isLocalPendingMeeting)
                }
                context.startService(Intent(context, SegmentedRecordingService::class.java).setAction("com.lorvetec.recording.STOP"))
                onChanged()
            } else {
                // With no active session, all start handling goes to startMeeting, including the
                // other-recording and permission-message states.
                startMeeting(session, context, activeSessionId, anotherRecordingActive, selectedAppointmentDate, permissionMessage)
            }
    }
}
