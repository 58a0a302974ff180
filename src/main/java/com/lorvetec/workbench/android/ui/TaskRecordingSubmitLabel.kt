/*
 * Composable label for the submit button: it shows the in-progress text while submittingAction is
 * non-null, and the done text otherwise.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TaskRecordingSubmitLabel(
    private val submittingAction: MutableState<String?>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (submittingAction.value != null) "提交中" else "完成")
    }
}
