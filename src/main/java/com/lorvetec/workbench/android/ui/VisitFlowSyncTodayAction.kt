/*
 * Menu action that requests a visit-flow sync for today. It closes the menu, stores today's date
 * and its label, and only then raises the request counter, so the date and label are already set
 * by the time the counter changes.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate

class VisitFlowSyncTodayAction(
    private val showVisitFlowSyncMenu: MutableState<Boolean>,
    private val visitFlowSyncDate: MutableState<String>,
    private val visitFlowSyncLabel: MutableState<String>,
    private val visitFlowSyncRequest: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        setShowVisitFlowSyncMenu(showVisitFlowSyncMenu, false)
        // LocalDate.now() uses the system default time zone, and toString() returns the ISO
        // year-month-day form.
        setVisitFlowSyncDate(visitFlowSyncDate, LocalDate.now().toString())
        setVisitFlowSyncLabel(visitFlowSyncLabel, "今日")
        setVisitFlowSyncRequest(
            visitFlowSyncRequest,
            getVisitFlowSyncRequest(visitFlowSyncRequest) + 1,
        )
    }
}
