package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuChairsideReportPreviewDTO

private val BrandDeep = Color(0xFF8F3018)

private val BrandLine = Color(0xFFEED3C8)

private val Line2Color = Color(0xFFEEF1F5)

private val MutedColor = Color(0xFF7C8894)

private val FaintBgColor = Color(0xFFFCFDFD)

private val Ink2Color = Color(0xFF42505E)

@Composable
private fun HeadMetaRow(
    key: String,
    value: String,
    divided: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        // The divider sits above the row, so the first row of a stack passes false to avoid a
        // leading line.
        if (divided) {
            HorizontalDivider(thickness = 1.dp, color = Line2Color)
        }
        // weight(1f) makes the row take whatever height is left after the optional divider, so it
        // stays vertically centred when the caller gives this row a fixed height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 13.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed key width lines up the values of stacked rows in one column.
            Text(
                text = key,
                modifier = Modifier.width(52.dp),
                fontSize = 9.6.sp,
                color = MutedColor,
            )
            Text(
                text = value,
                fontSize = 12.sp,
                color = hopuInk,
                lineHeight = 16.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            )
        }
    }
}

/**
 * 本次就诊主诉摘要块：浅底文本，主诉为空时不显示。
 */
@Composable
fun VisitComplaintBlock(data: HopuChairsideReportPreviewDTO) {
    // Blank text, including whitespace only, renders nothing, not even the accent bar.
    if (data.visitComplaint.isBlank()) return
    // IntrinsicSize.Min bounds the row to its text height, so the bar's fillMaxHeight matches the
    // text instead of taking all available space.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .background(FaintBgColor),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(modifier = Modifier.width(2.5.dp).fillMaxHeight().background(BrandLine))
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
            Text(text = "本次就诊主诉", fontSize = 9.4.sp, color = BrandDeep, fontWeight = FontWeight.SemiBold)
            Text(
                text = data.visitComplaint,
                modifier = Modifier.padding(top = 1.dp),
                fontSize = 10.5.sp,
                color = Ink2Color,
                lineHeight = 15.sp,
            )
        }
    }
}
