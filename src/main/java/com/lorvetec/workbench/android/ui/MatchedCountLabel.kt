/*
 * Shows the report-count caption placed inside a button row, in semibold 13sp text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

@Composable
internal fun RowScope.MatchedCountLabel(matchedCount: Int) {
    Text(
        "查看 ${matchedCount.coerceAtLeast(0)} 份报告",
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 17.sp,
    )
}
