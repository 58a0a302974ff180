package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws a bordered card with a value, a unit, a title and a caption.
@Composable
private fun NumberCard(
    value: String,
    unit: String,
    title: String,
    caption: String,
    tint: Color,
    fill: Color,
    line: Color,
    modifier: Modifier = Modifier,
) {
    // One shape serves both fill and border so their rounded corners coincide.
    val shape = RoundedCornerShape(10.dp)
    // Padding comes after background and border, so the 10dp inset lies inside the drawn edge.
    Column(
        modifier = modifier
            .background(fill, shape)
            .border(1.dp, line, shape)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both texts align by baseline, which overrides the row's Top alignment, so the 28sp value
        // and the smaller unit share one text line.
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                value,
                color = tint,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 34.sp,
                modifier = Modifier.alignByBaseline(),
            )
            Text(
                unit,
                color = tint,
                style = hopuFontCaption2,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.alignByBaseline(),
            )
        }
        Text(title, color = tint, style = hopuFontCaption2, fontWeight = FontWeight.SemiBold)
        // Only the caption ignores tint and uses the fixed secondary color.
        Text(caption, color = FullMouthSecondary, fontSize = 9.sp, lineHeight = 12.sp)
    }
}
