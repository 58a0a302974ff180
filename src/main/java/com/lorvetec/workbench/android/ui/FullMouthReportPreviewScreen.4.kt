package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/// 章节标题：序号加标题，左侧 4dp 主色色棒。
@Composable
private fun ChapterTitle(numeral: String, title: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 2dp corner is half the 4dp width, so both ends of the bar are fully rounded.
        Box(
            modifier = Modifier
                .width(4.dp)
                .height(18.dp)
                .background(hopuPrimary, RoundedCornerShape(2.dp))
        )
        Text(
            text = numeral,
            color = hopuPrimary,
            style = hopuFontHeadline,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = title,
            color = hopuInk,
            style = hopuFontHeadline,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/// 「阅读指南」
@Composable
private fun ReadGuide(guide: List<Pair<String, String>>) {
    // Background comes before padding, so the tint fills the 10dp inset too. If the order were
    // swapped, the tint would shrink to the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(WarmGrayBlock, RoundedCornerShape(10.dp))
            .padding(10.dp)
            .testTag("fullmouth.preview.readguide"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "如何看懂这份报告",
            color = hopuInk,
            style = hopuFontCaption,
            fontWeight = FontWeight.SemiBold
        )
        // Each pair is (label, explanation). An empty list still draws the card, with only the
        // heading.
        guide.forEach { (num, line) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A fixed 96dp width lines up every explanation at the same x, whatever the label
                // length. A longer label wraps inside the 96dp.
                Text(
                    text = num,
                    modifier = Modifier.width(96.dp),
                    color = hopuPrimary,
                    style = hopuFontCaption2,
                    fontWeight = FontWeight.SemiBold
                )
                // Fills the rest of the row and wraps there.
                Text(
                    text = line,
                    color = fullMouthSecondary,
                    style = hopuFontCaption2
                )
            }
        }
    }
}

// Warm gray tint used as the reading guide card background.
private val WarmGrayBlock = hopuWarmGray.copy(alpha = 0.06f)
