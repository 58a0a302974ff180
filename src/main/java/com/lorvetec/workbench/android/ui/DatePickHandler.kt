/*
 * Applies a picked date to whichever bound is active, clamping so the written start is not after
 * end and the written end is not before start.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

private class DatePickHandler(

    private val activeBound: MutableState<PatientTimeRangeBound>,

    private val end: MutableState<LocalDate>,

    private val start: MutableState<LocalDate>
) : (LocalDate) -> Unit {
    override fun invoke(picked: LocalDate) {
        if (readActiveBound(activeBound) == PatientTimeRangeBound.Start) {
            // Example: end is 10 May and 12 May is picked, so start becomes 10 May.
            writeStart(start, minOf(picked, readEnd(end)))
        } else {
            writeEnd(end, maxOf(picked, readStart(start)))
        }
    }
}
