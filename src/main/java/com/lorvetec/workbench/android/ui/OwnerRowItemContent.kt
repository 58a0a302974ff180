/*
 * Draws one row of the owner picker: a leading icon, the option label filling the remaining width,
 * and a faint trailing arrow. When selected, the leading icon becomes a check in the primary
 * colour; otherwise a person icon in warm gray is shown.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class OwnerRowItemContent(

    private val isSelected: Boolean,

    private val option: String?

) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            HopuIcon(
                symbol = if (isSelected) IosSymbols.CheckCircle else IosSymbols.Person,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (isSelected) hopuPrimary else hopuWarmGray
            )
            // A null option shows a fixed fallback label; weight(1f) gives the text the width left
            // after both icons, which pins the arrow to the right edge.
            Text(
                text = option ?: "全部",
                modifier = Modifier.weight(1f),
                style = PatientFilterTextStyle,
                color = hopuInk
            )
            HopuIcon(
                symbol = IosSymbols.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = hopuWarmGray.copy(alpha = 0.5f)
            )
        }
    }
}
