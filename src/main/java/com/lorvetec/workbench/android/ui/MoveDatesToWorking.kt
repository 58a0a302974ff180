/*
 * Moves every current leave date into the working-date set, then empties the leave and manual
 * sets. The union must run before the clear, or those dates would be lost.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

private class MoveDatesToWorking(
    private val workingDates: MutableState<Set<String>>,
    private val dates: MutableState<Set<String>>,
    private val manualDates: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        workingDates.value += dates.value
        dates.value = emptySet()
        manualDates.value = emptySet()
    }
}
