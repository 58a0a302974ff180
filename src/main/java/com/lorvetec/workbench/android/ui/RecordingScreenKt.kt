package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.RecordingState

// Card for a recording that is still being transcribed or analysed.
@Composable
private fun ProcessingRecordingCard(
    dto: HopuRecordingDTO,
    stateKey: String,
    onOpenDetail: () -> Unit,
) {
    // The test tag has the form recordingCard.<stateKey>.<accessibility key>.button. UI tests can
    // match on it, so keep the format stable.
    CardRow(
        onClick = onOpenDetail,
        modifier = Modifier
            .testTag("recordingCard.$stateKey.${recordingAccessibilityKey(dto)}.button"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the summary column all leftover width, keeping the duration column
            // at its natural size.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Only the Transcribing API value gets the first label. Every other state,
                // including ones this card was not meant for, shows the analysing label.
                Text(
                    text = if (dto.state == RecordingState.Transcribing.apiValue) "转写中…" else "分析中…",
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = recordingListSummary(dto),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = recordingDurationText(dto),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The timestamp is drawn only when it is non-null and not blank. Otherwise the
                // right column holds just the duration.
                dto.stateTime
                    ?.takeIf(String::isNotBlank)
                    ?.let { stateTime ->
                        Text(
                            text = stateTime,
                            color = hopuWarmGray,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
            }
        }
    }
}
