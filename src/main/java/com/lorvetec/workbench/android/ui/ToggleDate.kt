/*
 * Flips one date between leave and working status. The direction is fixed by the selected flag
 * captured at construction, so calling it twice repeats the same move instead of undoing it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class ToggleDate(
    private val selected: Boolean,
    private val date: String,
    private val dates: MutableState<Set<String>>,
    private val manualDates: MutableState<Set<String>>,
    private val workingDates: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A deselected leave date becomes a working date, and the other way round.
        dates.value = if (selected) dates.value - date else dates.value + date
        // Example: with selected true and date d, d leaves both dates and manualDates and joins
        // workingDates. With selected false the moves are reversed.
        manualDates.value = if (selected) manualDates.value - date else manualDates.value + date
        workingDates.value = if (selected) workingDates.value + date else workingDates.value - date
    }
}
