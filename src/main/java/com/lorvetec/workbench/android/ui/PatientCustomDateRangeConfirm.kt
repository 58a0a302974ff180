/*
 * Passes the current start and end dates to the confirm callback, reading them only when tapped so
 * the latest picks are sent.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

private class PatientCustomDateRangeConfirm(
    private val onConfirm: (LocalDate, LocalDate) -> Unit,
    private val start: MutableState<LocalDate>,
    private val end: MutableState<LocalDate>,
) : () -> Unit {
    override fun invoke(): Unit { onConfirm(start.value, end.value) }
}
