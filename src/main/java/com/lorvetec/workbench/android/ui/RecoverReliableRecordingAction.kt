/*
 * Returns a click handler that calls RecordingUploadScheduler.recover with constrained set to
 * true. It then re-reads the active flag and summary through refreshReliableSummary, after the
 * recover call returns.
 */
package com.lorvetec.workbench.android.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.audio.RecordingUploadScheduler

@Composable
internal fun RecoverReliableRecordingAction(
    context: Context,
    reliableActive: MutableState<Boolean>,
    reliableSummary: MutableState<String>,
): () -> Unit = {
    RecordingUploadScheduler.recover(context, constrained = true)
    refreshReliableSummary(context, reliableActive, reliableSummary)
}
