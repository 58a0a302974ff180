/*
 * Renders the skip button's text. It shows the in-progress label only while
 * taskRecordingDialogSubmittingAction reports "checkout_departure" for submittingAction, and the
 * skip-consultation label otherwise.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TaskRecordingSkipButtonLabel(
    private val submittingAction: MutableState<String?>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (taskRecordingDialogSubmittingAction(submittingAction) == "checkout_departure") "提交中" else "跳过咨询",
        )
    }
}
