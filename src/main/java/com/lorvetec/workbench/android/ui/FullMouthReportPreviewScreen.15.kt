package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuChairsideReportFindingDTO

@Composable
private fun IssueRow(dto: HopuChairsideReportFindingDTO, treated: Boolean) {
    // Area findings with a blank label fall back to "区域". Other findings keep a blank label, and
    // line 40 then hides the location line.
    val locationLabel = if (dto.isArea) dto.locationLabel.ifBlank { "区域" } else dto.locationLabel
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .testTag("fullmouth.issue.${dto.findingId.ifBlank { dto.toothCode }}"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToothChip(dto.toothCode, treated, dto.isArea)
        // Weight 1f gives the text column the remaining width, leaving the chip and status tag at
        // their natural size.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(dto.brief, color = hopuInk, style = hopuFontCaption, fontWeight = FontWeight.SemiBold)
            if (locationLabel.isNotBlank()) {
                Text(locationLabel, color = fullMouthSecondary, style = hopuFontCaption2)
            }
        }
        StatusTag(treated)
    }
}

@Composable
private fun GeneratingHint() {
    Row(
        modifier = Modifier.testTag("fullmouth.preview.summary.generating"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(12.dp),
            strokeWidth = 1.5.dp,
            color = fullMouthSecondary,
        )
        Text("小普正在生成…", color = fullMouthSecondary, style = hopuFontCaption)
    }
}

@Composable
private fun StatusTag(treated: Boolean) {
    Row(
        modifier = Modifier
            .background(
                color = if (treated) hopuSuccess else hopuPrimary,
                shape = CircleShape,
            )
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One line keeps the pill from wrapping.
        Text(
            text = if (treated) "本次已处理" else "需要关注",
            color = Color.White,
            style = hopuFontCaption2,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        if (treated) {
            // The null content description leaves the icon out of accessibility, so the text alone
            // carries the status.
            Icon(Icons.Filled.Check, null, tint = Color.White, modifier = Modifier.size(9.dp))
        }
    }
}
