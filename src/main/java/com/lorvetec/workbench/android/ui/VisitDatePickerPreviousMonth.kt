/*
 * Moves the shared visible month back by one; YearMonth rolls January back to December.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.time.YearMonth

internal class VisitDatePickerPreviousMonth(
    private val visibleMonth: MutableState<YearMonth>,
) : Function0<Unit> {
    override fun invoke() {
        visibleMonth.value = visibleMonth.value.minusMonths(1)
    }
}
