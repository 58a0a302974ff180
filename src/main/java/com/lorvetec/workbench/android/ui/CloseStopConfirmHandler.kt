/*
 * Clears the stop-confirmation flag when invoked, which closes that confirmation without
 * submitting anything.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class CloseStopConfirmHandler(
    private val confirmingStop: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        setConfirmingStop(confirmingStop, false)
    }
}
