package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class TasksScreenCustomJourneyStartChanged(
    private val customJourneyStart: MutableState<LocalDate>,
    private val customJourneyEnd: MutableState<LocalDate>,
) : (LocalDate) -> Unit {
    override fun invoke(it: LocalDate) {
        setCustomJourneyStart(customJourneyStart, it)
        // Moving the start past the end drags the end along, so the range never inverts.
        if (getCustomJourneyEnd(customJourneyEnd).isBefore(it)) {
            setCustomJourneyEnd(customJourneyEnd, it)
        }
    }
}
