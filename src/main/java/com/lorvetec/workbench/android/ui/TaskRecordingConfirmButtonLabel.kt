/*
 * Renders the confirm button's text. It shows the in-progress label only while
 * taskRecordingDialogSubmittingAction reports "consultation" for submittingAction, and the
 * enter-consultation label otherwise.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TaskRecordingConfirmButtonLabel(
    private val submittingAction: MutableState<String?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (taskRecordingDialogSubmittingAction(submittingAction) == "consultation") "提交中" else "进入咨询",
        )
    }
}
