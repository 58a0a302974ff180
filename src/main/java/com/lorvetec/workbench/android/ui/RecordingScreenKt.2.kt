package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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

// Card for a recording that still waits to be claimed, with quick-confirm, claim and detail actions.
@Composable
private fun PendingClaimBlock(dto: HopuRecordingDTO, onQuickConfirm: () -> Unit, onClaim: () -> Unit, onOpenDetail: () -> Unit) {
    // Computed once so every button tag on this card shares the same suffix.
    val key = recordingAccessibilityKey(dto)
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, hopuDanger.copy(alpha = 0.16f)),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(topStart = 16.dp, bottomEnd = 12.dp), color = hopuDanger) {
                    Text(
                        "待认领",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // Weight 1f lets the name take only the leftover width, so the chip and time
                // column are never squeezed; long names are cut to one line.
                Text(
                    dto.matchedPatientName?.takeIf { it.isNotBlank() }?.let { "关键词匹配 · $it" } ?: "未识别到患者",
                    modifier = Modifier.weight(1f),
                    color = hopuInk,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Blank strings count as absent here and below, so no empty chip, time or
                // suggestion line is drawn.
                dto.matchConfidence?.takeIf { it.isNotBlank() }?.let { StatusChip(it) }
                Column(horizontalAlignment = Alignment.End) {
                    Text(recordingDurationText(dto), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.secondary)
                    dto.stateTime?.takeIf { it.isNotBlank() }?.let { stateTime ->
                        Text(
                            stateTime,
                            style = MaterialTheme.typography.labelSmall,
                            color = hopuWarmGray,
                        )
                    }
                }
            }
            dto.suggestedScene?.takeIf { it.isNotBlank() }?.let { scene ->
                Text(
                    "建议 ${recordingHistoryDisplayName(scene)} → ${recordingSuggestedSceneStage(scene)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = hopuPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Weights split the row by ratio. With a match, 1 : 0.62 : 0.72 gives about 43%, 26%
            // and 31%; without one, 1 : 0.72 gives claim about 58% and detail 42%.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                // Quick confirm is offered only when a patient name was matched, using the same
                // blank check as the header text, so the "matched" label and the confirm button
                // always appear together; otherwise claim becomes the primary button.
                if (!dto.matchedPatientName.isNullOrBlank()) {
                    Button(onClick = onQuickConfirm, modifier = Modifier.weight(1f).testTag("recordingCard.quickConfirm.$key.button")) { Text("确认归档", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    OutlinedButton(onClick = onClaim, modifier = Modifier.weight(0.62f).testTag("recordingCard.claim.$key.button")) { Text("认领", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                } else {
                    // Keeps the same test tag as the secondary claim button, so tests find claim
                    // whichever branch renders.
                    Button(onClick = onClaim, modifier = Modifier.weight(1f).testTag("recordingCard.claim.$key.button")) { Text("认领", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
                OutlinedButton(onClick = onOpenDetail, modifier = Modifier.weight(0.72f).testTag("recordingCard.detail.$key.button")) { Text("查看详情", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}
