/*
 * Draws one choice row of the task-owner selection, with the title at the start and a check icon
 * at the end. The check appears only when selectedOwner equals this row's value. It builds its own
 * full-width Row rather than placing items straight into the receiver scope.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.TaskOwnerSelectionRowContent(
    title: String,
    selectedOwner: String,
    value: String,
) {
    // The 18 dp horizontal padding insets both the title and the icon. There is no vertical
    // padding, so the row's height comes from the caller.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            color = hopuInk,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = hopuFontSettingsContent,
        )
        // This spacer takes all leftover width, which pins the icon to the end edge.
        Spacer(Modifier.weight(1f))
        // Strings are compared exactly. Rows sharing one value would all show the check at once.
        if (selectedOwner == value) {
            HopuIcon(
                IosSymbols.CheckCircle,
                "已选择",
                Modifier.size(16.dp),
                tint = hopuPrimary,
            )
        }
    }
}
