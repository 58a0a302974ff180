/*
 * Callback that, when invoked, reads the current start and end dates from the shared state and
 * hands both to onConfirm.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

private class ConfirmRangeAction(

    private val onConfirm: (LocalDate, LocalDate) -> Unit,

    private val start: MutableState<LocalDate>,

    private val end: MutableState<LocalDate>
) : () -> Unit {
    override fun invoke() {
        val startDate = readStart(start)
        val endDate = readEnd(end)
        onConfirm(startDate, endDate)
    }
}
