package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import com.lorvetec.workbench.android.api.RecordingState

// Card for an archived recording: patient, scene, source, summary, duration, archive time
// and rebind state. Clicking it opens the recording detail.
@Composable
private fun ArchivedRecordingCard(
    dto: HopuRecordingDTO,
    onOpenDetail: () -> Unit
) {
    Card(
        onClick = onOpenDetail,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(0.dp),
        border = BorderStroke(1.dp, Color(0xFFECDFD0)),
        modifier = Modifier.testTag("recordingCard.archived.${dto.recordingAccessibilityKey()}.button")
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The weighted inner row takes whatever width the source chip leaves, so a long
                // patient name gets ellipsized instead of pushing the chip off the card.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The bound patient name takes priority over the matched one. A blank name
                    // counts as missing, and the placeholder shows only when neither name is
                    // usable.
                    Text(
                        dto.boundPatientName?.takeIf { it.isNotBlank() }
                            ?: dto.matchedPatientName?.takeIf { it.isNotBlank() }
                            ?: "未绑定患者",
                        color = hopuInk,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // When the scene is null or blank, its label is left out entirely, with no
                    // empty text.
                    dto.scene?.takeIf { it.isNotBlank() }?.let { scene ->
                        Text(
                            recordingHistoryDisplayName(scene),
                            color = Color(0xFF9A8C80),
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                RecordingSourceChip(dto)
            }
            // Each summary is trimmed before the emptiness check, so a whitespace-only summary
            // falls through to summaryPreview and then to the placeholder.
            Text(
                dto.summary?.trim().takeUnless { it.isNullOrEmpty() }
                    ?: dto.summaryPreview?.trim().takeUnless { it.isNullOrEmpty() }
                    ?: "暂无 AI 摘要",
                color = Color(0xFF6E5E54),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                HopuIcon(IosSymbols.GraphicEq, null, Modifier.size(12.dp), hopuPrimary)
                Text(
                    dto.recordingDurationText(),
                    color = hopuInk,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
                Text(
                    dto.recordingArchivedDateTimeText(),
                    color = Color(0xFF9A8C80),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The weighted spacer pushes the rebind badge to the right edge, even when
                // duration and archive time are short.
                Spacer(Modifier.weight(1f))
                // The state is compared as raw API strings. The badge appears only while a rebind
                // is in progress or has failed, and every other state shows nothing here.
                if (dto.state == RecordingState.Rebinding.apiValue || dto.state == RecordingState.RebindFailed.apiValue) {
                    RecordingRebindBadge(dto)
                }
            }
        }
    }
}
