package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuRecordingDTO
import com.lorvetec.workbench.android.api.RecordingState

/**
 * Prefers the server's preformatted duration when it is non-blank; otherwise formats
 * durationSeconds, and a null count shows "00:00". Hours appear only from 3600 up: 3725 gives
 * "01:02:05", 125 gives "02:05".
 */
private fun HopuRecordingDTO.recordingDurationText(): String {
    duration?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    val seconds = durationSeconds ?: return "00:00"
    return if (seconds >= 3600) {
        "%02d:%02d:%02d".format(seconds / 3600, (seconds % 3600) / 60, seconds % 60)
    } else {
        "%02d:%02d".format(seconds / 60, seconds % 60)
    }
}

// First non-blank timestamp in order of preference, or "-" when none is set.
private fun HopuRecordingDTO.recordingArchivedDateTimeText(): String =
    listOf(archivedAt, stateTime, recordedAt, createdAt)
        .firstOrNull { !it.isNullOrBlank() }
        ?: "-"

@Composable
fun RecordingSourceChip(recording: HopuRecordingDTO) {
    val text = recording.recordingSourceText()
    // Styling depends on an exact match with this label, so any other source text gets the teal
    // colours and the mic icon.
    val isPhoneRecording = text == "手机录音"
    val tint = if (isPhoneRecording) hopuPrimary else Color(0xFF0E7D6B)
    Surface(
        modifier = Modifier.testTag("recordingCard.source.${recording.recordingStableKey()}"),
        shape = RoundedCornerShape(50),
        color = if (isPhoneRecording) hopuPrimary.copy(alpha = 0.09f) else Color(0xFFE3F4F0),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HopuIcon(
                symbol = if (isPhoneRecording) IosSymbols.Smartphone else IosSymbols.Mic,
                contentDescription = null,
                modifier = Modifier.size(10.dp),
                tint = tint,
            )
            Text(
                text = text,
                color = tint,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun RecordingRebindBadge(dto: HopuRecordingDTO) {
    // The when has no else branch, so every state other than these two renders no badge at all.
    when (dto.state) {
        RecordingState.Rebinding.apiValue -> {
            // The spinner marks a rebind still in progress.
            Surface(
                modifier = Modifier.testTag("recordingCard.rebind.status.${dto.recordingStableKey()}"),
                shape = RoundedCornerShape(50),
                color = hopuPrimary.copy(alpha = 0.10f),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(10.dp), strokeWidth = 1.8.dp)
                    Text(
                        text = "绑定中",
                        color = hopuPrimary,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        RecordingState.RebindFailed.apiValue -> {
            // The failed state shows a text-only badge in orange instead of a spinner.
            Surface(
                modifier = Modifier.testTag("recordingCard.rebind.retry.${dto.recordingStableKey()}"),
                shape = RoundedCornerShape(50),
                color = Color(0xFFE67E22),
            ) {
                Text(
                    text = "查看详情 / 重新关联设备",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color(0xFF9A5A00),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
