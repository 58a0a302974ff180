/*
 * Confirms a stop by clearing the stop-confirmation flag first and only then calling the submit
 * action, so the confirmation is closed before submission starts.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class ConfirmStopHandler(
    private val submitNow: Function0<Unit>,
    private val confirmingStop: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        setConfirmingStop(confirmingStop, false)
        submitNow()
    }
}
