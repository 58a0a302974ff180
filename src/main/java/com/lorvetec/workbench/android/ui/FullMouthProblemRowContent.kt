/*
 * Lays out one tooth's entry in a flow row: a bold name label followed by one pill-shaped chip per
 * tag. The name comes from the finding when present, then from a lookup by code, then from the
 * code itself. Tags are drawn in the given order, with no filtering or deduplication.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuFullMouthToothFindingDTO

@OptIn(ExperimentalLayoutApi::class)
internal class FullMouthProblemRowContent(
    private val finding: HopuFullMouthToothFindingDTO,
    private val code: String,
    private val tags: List<String>,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Fallback chain: a non-null finding.toothName wins, then fullMouthToothNames[code]. If
        // neither has a name, the code with a fixed suffix is shown, so code "11" would show "11"
        // plus the suffix.
        val name = finding.toothName ?: fullMouthToothNames[code] ?: "${code}牙"
        Text(
            text = name,
            color = hopuInk,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
                .heightIn(min = 24.dp)
                .wrapContentHeight(Alignment.CenterVertically),
        )
        tags.forEach { tag ->
            Text(
                text = tag,
                style = MaterialTheme.typography.labelSmall,
                color = hopuPrimary,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .background(hopuPrimary.copy(alpha = 0.10f), CircleShape)
                    .padding(horizontal = 9.dp, vertical = 4.dp),
            )
        }
    }
}
