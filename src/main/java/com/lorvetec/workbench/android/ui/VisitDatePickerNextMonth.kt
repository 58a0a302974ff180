/*
 * Moves the shared visible month forward by one; YearMonth rolls December over into January.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.time.YearMonth

internal class VisitDatePickerNextMonth(
    private val visibleMonth: MutableState<YearMonth>,
) : Function0<Unit> {
    override fun invoke() {
        visibleMonth.value = visibleMonth.value.plusMonths(1)
    }
}
