package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 未启用任何筛选条件时为描边按钮；启用任一条件后填充品牌色。 */
@Composable
fun PatientFilterButton(activeFilterCount: Int, onClick: () -> Unit) {
    // Zero or a negative count both mean inactive: outlined look, no badge.
    val active = activeFilterCount > 0
    val labelColor = if (active) Color.White else hopuInk
    // Clip comes before background and clickable so the fill and ripple keep the rounded corners.
    // Padding comes after clickable so the whole 46dp pill stays tappable. The border is drawn
    // only when inactive.
    Row(
        modifier = Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (active) hopuPrimary else hopuFieldBackground)
            .then(
                if (active) Modifier
                else Modifier.border(1.dp, hopuHairline, RoundedCornerShape(14.dp))
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp)
            .testTag("patientList.filter.button")
            .semantics {
                // The count is part of the description, so screen readers hear how many conditions
                // are on, not just the label.
                contentDescription = if (active) "筛选，已选${activeFilterCount}个条件" else "筛选"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FilterFunnelIcon(labelColor, Modifier.size(15.dp))
        Text("筛选", color = labelColor, fontSize = 15.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold)
        if (active) {
            // The badge reverses the button colours, white fill with primary text. Percent 50
            // rounds its ends fully.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color.White)
                    .padding(horizontal = 6.dp, vertical = 0.dp)
                    .testTag("patientList.filter.count"),
                contentAlignment = Alignment.Center,
            ) {
                Text(activeFilterCount.toString(), color = hopuPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** 列表无结果说明：未按条件过滤出任何患者时的空态。 */
@Composable
private fun PatientEmptyState() {
    HopuEmptyState(
        systemName = IosSymbols.PersonOff,
        title = "没有找到患者",
        detail = "可以调整搜索或筛选条件",
        modifier = Modifier.testTag("patientList.emptyState"),
    )
}

/** 细线漏斗：描边样式，不使用实心图标。 */
@Composable
private fun FilterFunnelIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            // Points are fractions of the canvas. On a 15dp icon the top edge spans about 1.2dp to
            // 13.8dp. The stem's bottom slants from 78% to 90% of the height.
            moveTo(w * 0.08f, h * 0.14f)
            lineTo(w * 0.92f, h * 0.14f)
            lineTo(w * 0.60f, h * 0.52f)
            lineTo(w * 0.60f, h * 0.78f)
            lineTo(w * 0.40f, h * 0.90f)
            lineTo(w * 0.40f, h * 0.52f)
            close()
        }
        // Converting the width from dp keeps the line equally thin on every density.
        drawPath(path, color, style = Stroke(width = 1.8.dp.toPx(), join = StrokeJoin.Round))
    }
}
