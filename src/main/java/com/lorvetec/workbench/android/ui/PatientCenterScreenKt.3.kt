package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Text style and icon sizes used by the patient time window, and the composable row
// that shows one time mode option.
private val PatientTimeWindowTextStyle = TextStyle(
    fontSize = 12.5.sp,
    lineHeight = 16.sp,
)

private val PatientTimeWindowIconSize = 12.5.dp

/**
 * The box icon is 16dp inside a 28dp box, leaving 6dp on each side.
 */
private val PatientTimeWindowBoxIconSize = 16.dp

@Composable
private fun PatientTimeModeRow(
    icon: Int,
    title: String,
    subtitle: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = shape,
        color = hopuCard,
        border = BorderStroke(1.dp, if (selected) hopuPrimary.copy(alpha = 0.35f) else hopuHairline),
    ) {
        // Only horizontal padding is set, so row height comes from the text and the 28dp box.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (selected) hopuPrimary.copy(alpha = 0.12f) else hopuSecondary),
                contentAlignment = Alignment.Center,
            ) {
                HopuIcon(icon, null, tint = if (selected) hopuPrimary else hopuWarmGray, modifier = Modifier.size(PatientTimeWindowBoxIconSize))
            }
            // Weight 1f gives the text column all width left after the 28dp box and the optional
            // check, so the check stays pinned to the trailing edge and long text is cut to one
            // line rather than wrapping.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = PatientTimeWindowTextStyle, fontWeight = FontWeight.SemiBold, color = hopuInk, maxLines = 1)
                Text(subtitle, style = PatientTimeWindowTextStyle, color = hopuWarmGray, maxLines = 1)
            }
            // Selection shows three ways together: the tinted border, the tinted icon box and this
            // check, so a selected row stays distinct in all three places.
            if (selected) HopuIcon(IosSymbols.CheckCircle, null, tint = hopuPrimary, modifier = Modifier.size(PatientTimeWindowIconSize))
        }
    }
}
