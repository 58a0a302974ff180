package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvetec.workbench.android.api.HopuChairsideReportPreviewDTO

/**
 * Brand colors for exam-item chips and the heading.
 */
private val BrandDeep = Color(0xFF8F3018)
private val BrandTint = Color(0xFFFDF3EF)
private val BrandLine = Color(0xFFEED3C8)
private val LineColor = Color(0xFFDDE3E9)
private val ChipBgColor = Color(0xFFF6F8FA)
private val Ink2Color = Color(0xFF42505E)

/** 本次完成的检查：标题行 + 检查项/采集要素标签 Flow；两者皆空时不显示。 */
@Composable
fun ExamBar(data: HopuChairsideReportPreviewDTO) {
    // Returns before any layout, so no heading or spacing is left behind. If only one list is
    // non-empty, the bar still shows.
    if (data.examItems.isEmpty() && data.captureChips.isEmpty()) return
    Column(
        modifier = Modifier.fillMaxWidth().testTag("fullmouth.preview.exambar"),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "本次完成的检查",
            color = BrandDeep,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // Exam items always come before capture chips. Both share one FlowRow, so they wrap
            // together as one sequence.
            data.examItems.forEach { ReportChip(it, brand = true) }
            data.captureChips.forEach { ReportChip(it, brand = false) }
        }
    }
}

/** 药丸标签：检查项用品牌色，采集要素用中性色。 */
@Composable
private fun ReportChip(text: String, brand: Boolean) {
    // Clip comes before the background so the fill takes the pill shape. The border uses the same
    // CircleShape to match it, and padding comes last so it sits inside the border.
    Text(
        text = text,
        modifier = Modifier
            .clip(CircleShape)
            .background(if (brand) BrandTint else ChipBgColor)
            .border(1.dp, if (brand) BrandLine else LineColor, CircleShape)
            .padding(horizontal = 8.dp, vertical = 2.5.dp),
        color = if (brand) BrandDeep else Ink2Color,
        fontSize = 9.6.sp,
    )
}
