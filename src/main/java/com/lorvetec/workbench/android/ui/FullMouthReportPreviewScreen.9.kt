package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuChairsideStatsDTO

@Composable
fun FullMouthStatCards(stats: HopuChairsideStatsDTO, modifier: Modifier = Modifier, testTag: String = "fullmouth.preview.numbers") {
    Column(modifier.fillMaxWidth().testTag(testTag), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // IntrinsicSize.Min makes the row measure its tallest card first. Each card fills that
        // height, so all three stay equal even when one caption wraps to more lines.
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) gives each card an equal share of the width. Each tag extends the
            // caller's prefix, so the default gives "fullmouth.preview.numbers.total".
            NumberCard(stats.total.toString(), "个", "问题总数", "逐项说明见下方", StatRed, StatRedBg, StatRedLine, Modifier.weight(1f).fillMaxHeight().testTag("$testTag.total"))
            NumberCard(stats.teeth.toString(), "颗", "涉及牙齿", "下图标色位置", BrandDeep, BrandTint, BrandLine, Modifier.weight(1f).fillMaxHeight().testTag("$testTag.teeth"))
            NumberCard(stats.area.toString(), "个", "区域问题", "不上牙位图，见照片说明", StatSlate, StatSlateBg, StatSlateLine, Modifier.weight(1f).fillMaxHeight().testTag("$testTag.area"))
        }
        // Only tooth-level findings get the extra breakdown line
        if (stats.toothFindings > 0) Text("其中牙位问题 ${stats.toothFindings} 个，分布在 ${stats.teeth} 颗牙上", Modifier.testTag("fullmouth.stats.note"), color = Ink2Color, style = hopuFontCaption2)
    }
}

/**
 * Each card takes one triple of colors: accent text, background fill and border line.
 */
private val BrandDeep = Color(0xFF8F3018)
private val BrandTint = Color(0xFFFDF3EF)
private val BrandLine = Color(0xFFEED3C8)
private val Ink2Color = Color(0xFF42505E)
private val StatRed = Color(0xFFB03A30)
private val StatRedBg = Color(0xFFFAF1EF)
private val StatRedLine = Color(0xFFE3C3BD)
private val StatSlate = Color(0xFF3F5A70)
private val StatSlateBg = Color(0xFFF1F4F7)
private val StatSlateLine = Color(0xFFD3DCE5)
