/*
 * Overwrites selectedDate with each picked date and reports nothing further, leaving it to a
 * confirm step to pass the date on.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class MeetingDateBottomSheetDateSelected(
    private val selectedDate: MutableState<LocalDate>
) : Function1<LocalDate, Unit> {

    override fun invoke(date: LocalDate) {
        selectedDate.value = date
    }
}
