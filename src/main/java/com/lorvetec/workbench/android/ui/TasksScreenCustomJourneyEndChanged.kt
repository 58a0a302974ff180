/*
 * Callback that writes each new custom journey end date into the shared end-date state through
 * setCustomJourneyEnd.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class TasksScreenCustomJourneyEndChanged(private val customJourneyEnd: MutableState<LocalDate>) :
    (LocalDate) -> Unit {
    override fun invoke(end: LocalDate) {
        setCustomJourneyEnd(customJourneyEnd, end)
    }
}
