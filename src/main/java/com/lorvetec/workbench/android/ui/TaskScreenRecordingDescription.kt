/*
 * A semantics block that gives a node a fixed accessibility content description for the
 * recording-detail entry.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private object TaskScreenRecordingDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "查看录音详情"
    }
}
