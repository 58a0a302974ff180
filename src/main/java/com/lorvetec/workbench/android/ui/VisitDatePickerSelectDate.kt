/*
 * Each call writes the date fixed at construction into the shared selected-date state.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class VisitDatePickerSelectDate(
    private val date: LocalDate,
    private val selectedDate: MutableState<LocalDate>,
) : Function0<Unit> {
    override fun invoke() {
        selectedDate.value = date
    }
}
