/*
 * Writes a date tapped in the custom range picker into whichever bound is active, clamping it so
 * start never falls after end.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

private class PatientCustomDatePicked(
    private val activeBound: MutableState<PatientTimeRangeBound>,
    private val end: MutableState<LocalDate>,
    private val start: MutableState<LocalDate>,
) : (LocalDate) -> Unit {
    override fun invoke(picked: LocalDate) {
            when (activeBound.value) {
                // Any bound other than Start updates end.
                PatientTimeRangeBound.Start -> start.value = minOf(picked, end.value)
                else -> end.value = maxOf(picked, start.value)
            }
        }
}
