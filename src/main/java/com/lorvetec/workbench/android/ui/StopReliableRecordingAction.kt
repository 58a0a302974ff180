/*
 * Returns a click handler that sends the STOP action to SegmentedRecordingService and enqueues
 * background upload work. It then clears the active flag, updates the summary and calls onChanged.
 * These steps run in that order on every click, even when no recording is active.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.audio.RecordingUploadScheduler
import com.lorvetec.workbench.android.audio.SegmentedRecordingService

@Composable
internal fun StopReliableRecordingAction(
    context: Context,
    onChanged: () -> Unit,
    reliableActive: MutableState<Boolean>,
    reliableSummary: MutableState<String>,
): () -> Unit = {
    context.startService(
        Intent(context, SegmentedRecordingService::class.java)
            .setAction("com.lorvetec.recording.STOP"),
    )
    RecordingUploadScheduler.enqueue(context)
    reliableActive.value = false
    reliableSummary.value = "录音已停止，后台正在上传并合并"
    onChanged()
}
