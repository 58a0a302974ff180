/*
 * Shows two dropdown items that choose the sync day, today or tomorrow. A click on either one
 * closes the menu and writes the day into the shared date state as an ISO yyyy-MM-dd string. It
 * also stores that day's fixed label and adds one to the request counter. Because the counter
 * always grows, readers of it see a new request even when the same day is picked twice.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate

internal class VisitFlowSyncMenuContent(
    private val showVisitFlowSyncMenu: MutableState<Boolean>,
    private val visitFlowSyncDate: MutableState<String>,
    private val visitFlowSyncLabel: MutableState<String>,
    private val visitFlowSyncRequest: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // The date comes from the system clock in the default time zone when the item is clicked,
        // not when the menu is composed.
        DropdownMenuItem(
            text = syncTodayLabel,
            onClick = {
                showVisitFlowSyncMenu.value = false
                visitFlowSyncDate.value = LocalDate.now().toString()
                visitFlowSyncLabel.value = "今天"
                visitFlowSyncRequest.intValue = visitFlowSyncRequest.intValue + 1
            },
            modifier = Modifier.padding(horizontal = 6.dp).height(40.dp).clip(RoundedCornerShape(12.dp)).testTag("visitFlow.sync.today.button"),
        )
        // Follows the same steps as the item above, but the date is one day past the current local
        // date, and plusDays rolls over month and year ends.
        DropdownMenuItem(
            text = syncTomorrowLabel,
            onClick = {
                showVisitFlowSyncMenu.value = false
                visitFlowSyncDate.value = LocalDate.now().plusDays(1L).toString()
                visitFlowSyncLabel.value = "明天"
                visitFlowSyncRequest.intValue = visitFlowSyncRequest.intValue + 1
            },
            modifier = Modifier.padding(horizontal = 6.dp).height(40.dp).clip(RoundedCornerShape(12.dp)).testTag("visitFlow.sync.tomorrow.button"),
        )
    }
}
