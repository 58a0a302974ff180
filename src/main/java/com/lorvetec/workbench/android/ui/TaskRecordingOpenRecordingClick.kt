/*
 * Click handler that passes the linked recording id to onOpenRecording, or an empty string when no
 * id is linked.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class TaskRecordingOpenRecordingClick(
    private val onOpenRecording: (recordingId: String) -> Unit,
    private val linkedRecordingId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = onOpenRecording(linkedRecordingId.value ?: "")
}
