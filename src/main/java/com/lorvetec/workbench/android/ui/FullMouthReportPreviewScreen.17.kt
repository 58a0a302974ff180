package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Renders one group as a single card. If group.rows is empty, the card is drawn empty and the
 * group's photos never appear, since they only ride along with a row.
 */
@Composable
private fun FindingGroupCard(group: ReportFindingGroup) {
    // Clip comes before background so the white fill takes the rounded 10.dp corners, and the
    // border reuses that shape so its outline matches.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .border(1.dp, hopuWarmGray.copy(alpha = 0.18f), RoundedCornerShape(10.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only the first row shows the group's photos.
        group.rows.forEachIndexed { index, row ->
            FindingUnit(
                row,
                if (index == 0) group.photo else null,
                if (index == 0) group.extraPhotos else emptyList()
            )
        }
    }
}
