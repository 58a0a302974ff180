/*
 * Text button that, when clicked, clears the stop-confirmation flag and then runs the given submit
 * action through ConfirmStopHandler.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ConfirmStopButton(
    private val submitNow: Function0<Unit>,
    private val confirmingStop: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The handler is keyed on submitNow, so a new submit action gets a fresh handler;
        // confirmingStop is not a key.
        val onConfirm = remember(submitNow) {
            ConfirmStopHandler(submitNow, confirmingStop)
        }
        TextButton(onClick = onConfirm, content = `ComposableSingletons$FollowupPlanSheetsKt`.lambda_1)
    }
}
