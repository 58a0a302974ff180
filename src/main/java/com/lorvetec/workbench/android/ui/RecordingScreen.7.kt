package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuRecordingDTO

// Card shown when a recording failed to process: its title, summary, duration and time.
@Composable
private fun FailedRecordingCard(dto: HopuRecordingDTO, onOpenDetail: () -> Unit) {
    // The test tag embeds recordingAccessibilityKey(dto), so any test that finds this card depends
    // on that key's format.
    CardRow(
        onClick = onOpenDetail,
        modifier = Modifier.testTag("recordingCard.failed.${recordingAccessibilityKey(dto)}.button")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HopuIcon(IosSymbols.Warning, null, modifier = Modifier.size(30.dp), tint = Color(0xFFF59E0B))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left over, so the duration column on the
            // right keeps its natural width.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("处理失败", fontWeight = FontWeight.SemiBold)
                // A null or blank summary falls back to the source text with a fixed suffix;
                // either one is cut to two lines with an ellipsis.
                Text(
                    dto.summary?.takeIf { it.isNotBlank() } ?: "${recordingSourceText(dto)} · 转写未完成",
                    color = MaterialTheme.colorScheme.secondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(recordingDurationText(dto), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.secondary)
                // stateTime is shown only when it is non-null and not blank; otherwise only the
                // duration appears.
                dto.stateTime?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = hopuWarmGray)
                }
            }
        }
    }
}
