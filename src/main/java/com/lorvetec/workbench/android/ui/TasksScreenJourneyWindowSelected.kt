/*
 * Click callback bound to one journey window that stores that window as the selected journey
 * window when invoked.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

internal class TasksScreenJourneyWindowSelected(
    private val window: JourneyWindow,
    private val selectedJourneyWindow: MutableState<JourneyWindow?>,
) : () -> Unit {
    override fun invoke() {
        setSelectedJourneyWindow(selectedJourneyWindow, window)
    }
}
