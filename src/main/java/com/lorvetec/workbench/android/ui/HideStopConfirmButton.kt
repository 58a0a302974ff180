/*
 * Text button that dismisses the stop confirmation by clearing its flag through
 * HideStopConfirmHandler.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class HideStopConfirmButton(
    private val confirmingStop: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // There is no key, so the handler built on first composition is reused afterwards,
        // together with the confirmingStop it was given then.
        val onDismiss = remember {
            HideStopConfirmHandler(confirmingStop)
        }
        TextButton(onClick = onDismiss, content = `ComposableSingletons$FollowupPlanSheetsKt`.lambda_2)
    }
}
