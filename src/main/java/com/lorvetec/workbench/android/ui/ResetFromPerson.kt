/*
 * Restores the editing state to a person's automatic dates and discards any manual additions and
 * working-day overrides, so the three sets again match the person's unedited data.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuMonthlyConsultationLeavePersonDTO

internal class ResetFromPerson(
    private val person: HopuMonthlyConsultationLeavePersonDTO,
    private val dates: MutableState<Set<String>>,
    private val manualDates: MutableState<Set<String>>,
    private val workingDates: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Converting to a set collapses any repeated automatic date into a single entry.
        dates.value = person.automaticDates.toSet()
        manualDates.value = emptySet()
        workingDates.value = emptySet()
    }
}
