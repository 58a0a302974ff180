/*
 * Clears the stop-confirmation flag when invoked; it neither submits nor changes any other state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class HideStopConfirmHandler(
    private val confirmingStop: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        setConfirmingStop(confirmingStop, false)
    }
}
