/*
 * Composable button label that shows the in-progress text while the shared submittingAction state
 * is non-null, and the complete-task text otherwise.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TaskRecordingCompleteLabel(
    private val submittingAction: MutableState<String?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (submittingAction.value != null) "提交中" else "完成任务")
    }
}
