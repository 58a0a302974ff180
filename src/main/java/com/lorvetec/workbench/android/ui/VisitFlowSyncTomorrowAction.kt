/*
 * Menu action that requests a visit-flow sync for tomorrow. It closes the menu, stores tomorrow's
 * date and its label, and raises the request counter last, after the date and label are already in
 * place.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDate

class VisitFlowSyncTomorrowAction(
    private val showVisitFlowSyncMenu: MutableState<Boolean>,
    private val visitFlowSyncDate: MutableState<String>,
    private val visitFlowSyncLabel: MutableState<String>,
    private val visitFlowSyncRequest: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        setShowVisitFlowSyncMenu(showVisitFlowSyncMenu, false)
        // plusDays(1) rolls over month and year ends, so the last day of a month gives the first
        // day of the next month.
        setVisitFlowSyncDate(visitFlowSyncDate, LocalDate.now().plusDays(1).toString())
        setVisitFlowSyncLabel(visitFlowSyncLabel, "明日")
        setVisitFlowSyncRequest(
            visitFlowSyncRequest,
            getVisitFlowSyncRequest(visitFlowSyncRequest) + 1,
        )
    }
}
