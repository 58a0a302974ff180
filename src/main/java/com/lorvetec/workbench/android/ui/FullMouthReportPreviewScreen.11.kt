package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuChairsideReportFindingDTO

private val WarmGrayBlock = hopuWarmGray.copy(alpha = 0.06f)

// Shows the findings still to be handled and, separately, those already treated in this visit;
// each section is only drawn when its list is not empty.
@Composable
fun FullMouthIssueList(
    pending: List<HopuChairsideReportFindingDTO>,
    treated: List<HopuChairsideReportFindingDTO>,
    modifier: Modifier = Modifier,
) {
    // Arrangement.spacedBy only puts the 14dp gap between children that are drawn, so when one
    // list is empty no stray gap is left above or below the other section.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        if (pending.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The count is the raw list size, so three entries show "共 3 处".
                SectionTitle("建议处理的问题", "共 ${pending.size} 处")
                // UI tests find the pending block by this tag, so renaming it breaks them.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(WarmGrayBlock, RoundedCornerShape(10.dp))
                        .testTag("fullmouth.issues.pending"),
                ) {
                    // Rows keep the list's order, and no duplicates are removed. Only isTreated
                    // changes how a row is styled.
                    pending.forEach { dto ->
                        IssueRow(dto, isTreated = false)
                    }
                }
            }
        }
        if (treated.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CheckBadge()
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = "本次已为您处理（${treated.size} 处）",
                            color = hopuInk,
                            style = hopuFontSubheadline,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.testTag("fullmouth.issues.treated.title"),
                        )
                        Text(
                            text = "已在本次就诊中完成，无需再次到院处理",
                            color = fullMouthSecondary,
                            style = hopuFontCaption2,
                        )
                    }
                }
                // The success tint sets treated findings apart from the gray pending block, and
                // this tag is how tests find it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(hopuSuccess.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                        .testTag("fullmouth.issues.treated"),
                ) {
                    treated.forEach { dto ->
                        IssueRow(dto, isTreated = true)
                    }
                }
            }
        }
    }
}
