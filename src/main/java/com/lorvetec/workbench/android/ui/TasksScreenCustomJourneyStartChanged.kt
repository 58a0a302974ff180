/*
 * Stores a new custom journey start date and keeps the custom range from running backwards.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class TasksScreenCustomJourneyStartChanged(
    private val customJourneyStart: MutableState<LocalDate>,
    private val customJourneyEnd: MutableState<LocalDate>,
) : (LocalDate) -> Unit {
    override fun invoke(start: LocalDate) {
        setCustomJourneyStart(customJourneyStart, start)
        // For example, choosing a start of the 10th while the end is the 5th moves the end to the
        // 10th.
        if (getCustomJourneyEnd(customJourneyEnd).isBefore(start)) {
            setCustomJourneyEnd(customJourneyEnd, start)
        }
    }
}
