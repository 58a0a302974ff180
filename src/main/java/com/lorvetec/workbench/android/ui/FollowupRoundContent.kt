/*
 * Renders the round block of a followup item: its round label, a divider with 8 dp gaps, then a
 * status line.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvetec.workbench.android.api.HopuFollowupItemDetailDTO

private class FollowupRoundContent(
    private val current: HopuFollowupItemDetailDTO,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            current.roundLabel,
            color = hopuReminderInk,
            fontSize = 13.5.sp,
            lineHeight = 21.sp,
        )
        Spacer(Modifier.height(8.dp))
        FollowupDivider()
        Spacer(Modifier.height(8.dp))
        // listOfNotNull drops an absent or empty doctor, leaving the fixed text alone; a doctor
        // value "D" gives the fixed text, " · ", then "D".
        Text(
            listOfNotNull("e看牙没取消，也没约下次", current.context["doctor"]?.takeIf { it.isNotEmpty() })
                .joinToString(" · "),
            color = hopuWarmGrayDeep,
            fontSize = 12.sp,
        )
    }
}
