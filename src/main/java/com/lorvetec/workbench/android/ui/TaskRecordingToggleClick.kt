/*
 * Click handler for the record button that takes one of three paths on each call. Without the
 * microphone permission it asks for it, during a recording it stops the recording and queues the
 * upload, and otherwise it starts a new recording through startTaskRecording. Its MutableState
 * holders can be the same ones given to TaskRecordingToggleLabel, so setting isRecording or
 * recordingCompleted here changes the text that label shows.
 */
package com.lorvetec.workbench.android.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.audio.RecordingUploadScheduler
import com.lorvetec.workbench.android.audio.SegmentedRecordingService
import kotlin.ranges.coerceAtLeast

internal class TaskRecordingToggleClick(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val durationSeconds: Int,
    private val permissionMessage: MutableState<String?>,
    private val isRecording: MutableState<Boolean>,
    private val ownerUserId: String,
    private val isStarting: MutableState<Boolean>,
    private val anotherRecordingActive: MutableState<Boolean>,
    private val recordingCompleted: MutableState<Boolean>,
    private val submittingAction: MutableState<String?>,
    private val duration: MutableState<String?>,
    private val task: HopuTaskDTO,
    private val isConsultationRecordingTask: Boolean,
    private val isRecovering: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The permission check comes first on every click, so stopping a recording also needs
        // RECORD_AUDIO to be granted.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Clears any earlier permission message before the system prompt is shown again.
            permissionMessage.value = null
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        } else if (isRecording.value) {
            // Stop the recording service and hand the pending segments to the background uploader.
            context.startService(Intent(context, SegmentedRecordingService::class.java).setAction("com.lorvetec.recording.STOP"))
            // The upload is queued right after the stop intent is sent, so the segments are handed
            // to the uploader in the same click.
            RecordingUploadScheduler.enqueue(context)
            // durationSeconds is the value captured when this handler was built, and negative
            // values are clamped, so -3 is stored as "0" and 125 as "125".
            duration.value = durationSeconds.coerceAtLeast(0).toString()
            isRecording.value = false
            isRecovering.value = false
            // isRecording is cleared before recordingCompleted is set, so the toggle label drops
            // the stop text and shows the ended text unless completionQueued is set.
            recordingCompleted.value = true
        } else {
            // isRecovering is not passed to startTaskRecording, so this branch does not change it
            // here.
            startTaskRecording(
                ownerUserId = ownerUserId,
                isRecording = isRecording,
                isStarting = isStarting,
                anotherRecordingActive = anotherRecordingActive,
                recordingCompleted = recordingCompleted,
                submittingAction = submittingAction,
                permissionMessage = permissionMessage,
                duration = duration,
                context = context,
                task = task,
                isConsultationRecordingTask = isConsultationRecordingTask,
            )
        }
    }
}
