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

@Composable
private fun NoTextRecordingCard(
    dto: HopuRecordingDTO,
    onOpenDetail: () -> Unit
) {
    CardRow(
        onOpenDetail,
        Modifier.testTag("recordingCard.notext.${recordingAccessibilityKey(dto)}.button")
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            HopuIcon(IosSymbols.GraphicEq, null, Modifier.size(30.dp), hopuWarmGray)
            Spacer(Modifier.width(12.dp))
            // Weight gives this column all leftover width, pushing the duration column to the
            // right edge; long names ellipsize instead.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        noTextRecordingPatientName(dto),
                        fontWeight = FontWeight.Bold,
                        color = hopuInk,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        noTextRecordingSceneText(dto),
                        style = MaterialTheme.typography.labelSmall,
                        color = Color(0xFF9A8C80),
                        maxLines = 1
                    )
                }
                Text(
                    "无文字",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                    maxLines = 1
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.End) {
                Text(
                    recordingDurationText(dto),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.secondary
                )
                // A blank stateTime adds no Text, so the column holds just the duration.
                dto.stateTime?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = hopuWarmGray)
                }
            }
        }
    }
}

/**
 * Bound name wins over matched name; each is trimmed and a blank value counts as missing, so
 * whitespace never shows as a name. With both absent, a fixed placeholder is shown.
 */
private fun noTextRecordingPatientName(dto: HopuRecordingDTO): String =
    dto.boundPatientName?.trim()?.takeIf { it.isNotEmpty() }
        ?: dto.matchedPatientName?.trim()?.takeIf { it.isNotEmpty() }
        ?: "未绑定患者"

/**
 * Only a null scene falls back to suggestedScene; an empty scene string does not. An empty display
 * name then gets the placeholder.
 */
private fun noTextRecordingSceneText(dto: HopuRecordingDTO): String =
    recordingHistoryDisplayName(dto.scene ?: dto.suggestedScene).ifEmpty { "未标记场景" }
