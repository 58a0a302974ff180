/*
 * Tap handler that stops phone recording: it sends a stop intent to the segmented recording
 * service, schedules upload work, then shows a status message and refreshes recordings and patient
 * data. A stopping flag in shared state blocks re-entry; this class resets it only on failure.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.audio.RecordingUploadScheduler
import com.lorvetec.workbench.android.audio.SegmentedRecordingService

internal class StopPhoneRecordingAction(
    private val phoneRecordingState: PatientPhoneRecordingUiState,
    private val boxScope: BoxScope,
    private val stoppingState: MutableState<Boolean>,
    private val context: Context,
    private val onLoadRecordings: ((String?) -> Unit) -> Unit,
    private val onReload: (String, (String?) -> Unit) -> Unit,
    private val patient: HopuPatientDTO,
    private val onPhoneRecordingCompleted: (String) -> Unit,
    private val phoneRecordingMessageState: MutableState<String?>,
    private val recordingsExpandRequestKeyState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Ignore repeated taps while a stop is already in progress
        if (isStoppingPhoneRecording(stoppingState)) {
            return
        }
        setIsStoppingPhoneRecording(stoppingState, true)
        // Captured before the stop is sent, so the completion callback gets the session id as it
        // was at tap time; null skips that callback.
        val activeSessionId = phoneRecordingState.activeSessionId
        runCatching {
            context.startService(
                Intent(context, SegmentedRecordingService::class.java).setAction("com.lorvetec.recording.STOP")
            )
            RecordingUploadScheduler.enqueue(context)
        }.onFailure {
            setIsStoppingPhoneRecording(stoppingState, false)
            setPhoneRecordingMessage(phoneRecordingMessageState, "停止录音失败，请稍后重试")
        }.onSuccess {
            setPhoneRecordingMessage(phoneRecordingMessageState, "录音已停止，正在后台上传、转写和分析")
            // Bumping the key, for example from 3 to 4, gives observers a new value that requests
            // the recordings list to expand.
            setRecordingsExpandRequestKey(recordingsExpandRequestKeyState, recordingsExpandRequestKey(recordingsExpandRequestKeyState) + 1)
            onLoadRecordings(NoOpRecordingsCallback)
            onReload(patient.id, NoOpReloadCallback)
            if (activeSessionId != null) {
                onPhoneRecordingCompleted(activeSessionId)
            }
        }
    }
}
