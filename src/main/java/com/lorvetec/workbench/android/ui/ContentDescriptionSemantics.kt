/*
 * Semantics block that sets a task's accessibility description, and only when
 * isRecordingClaimTask() is true.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.lorvetec.workbench.android.api.HopuTaskDTO

internal class ContentDescriptionSemantics(
    private val task: HopuTaskDTO
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        if (task.isRecordingClaimTask()) {
            // A null or blank recordingId selects the first label, and any other id selects the
            // second.
            semantics.contentDescription = if (task.recordingId.isNullOrBlank()) "等待录音同步" else "打开录音认领"
        }
    }

}
