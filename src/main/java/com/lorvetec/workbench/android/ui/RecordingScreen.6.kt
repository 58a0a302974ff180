package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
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

@Composable
private fun RecordingOverviewMetric(label: String, value: String, loading: Boolean, identifier: String, modifier: Modifier = Modifier) {
    // While loading, a dash replaces the value, so a stale figure is never shown.
    val resolvedValue = if (loading) "—" else value
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = Color(0xFF9A8C80), style = MaterialTheme.typography.labelSmall)
        Text(resolvedValue, color = hopuInk, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.testTag(identifier))
    }
}

@Composable
fun RecordingEmptyState(state: RecordingState, loading: Boolean, loadError: String?) {
    // Loading overrides every state icon. The `when` covers every entry without an `else`, so
    // adding a RecordingState entry fails to compile until it gets an icon.
    val icon = if (loading) IosSymbols.Refresh else when (state) {
        RecordingState.Transcribing -> IosSymbols.GraphicEq
        RecordingState.Analyzing -> IosSymbols.AutoAwesome
        RecordingState.PendingClaim -> IosSymbols.PersonOff
        RecordingState.NoText -> IosSymbols.GraphicEq
        RecordingState.Archived -> IosSymbols.CheckmarkCircle
        RecordingState.Failed, RecordingState.Voided -> IosSymbols.Warning
        RecordingState.Rebinding -> IosSymbols.Sync
        RecordingState.RebindFailed -> IosSymbols.Warning
    }
    Column(Modifier.fillMaxWidth().padding(vertical = 50.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        HopuIcon(icon, null, Modifier.size(32.dp), hopuIosTertiaryLabel)
        // Precedence is loading, then loadError, then the per-state text, so an error message
        // replaces the state text only once loading has finished.
        val text = if (loading) "正在加载录音" else loadError ?: recordingEmptyText(state)
        Text(text, color = Color.Black, style = hopuFontSubheadline, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun RecordingCard(
    dto: HopuRecordingDTO,
    onQuickConfirm: () -> Unit,
    onClaim: () -> Unit,
    onOpenDetail: () -> Unit,
) {
    val parsedState = RecordingState.entries.find { it.apiValue == dto.state }
    // Falls back to the raw API value (or "unknown") when the state is not a known one.
    val state = parsedState?.name?.lowercase() ?: (dto.state.ifBlank { "unknown" })
    // Dispatch compares the raw API string, not the parsed enum, so a value no entry matches
    // reaches the final branch and renders as an archived card.
    val previousState = dto.state
    when {
        previousState == RecordingState.Transcribing.apiValue || previousState == RecordingState.Analyzing.apiValue -> {
            // Receives the lowercased enum name, or the raw value if unparsed, not the API value.
            ProcessingRecordingCard(dto, state, onOpenDetail)
        }
        previousState == RecordingState.NoText.apiValue -> {
            NoTextRecordingCard(dto, onOpenDetail)
        }
        previousState == RecordingState.Failed.apiValue -> {
            FailedRecordingCard(dto, onOpenDetail)
        }
        previousState == RecordingState.PendingClaim.apiValue -> {
            PendingClaimBlock(dto, onQuickConfirm, onClaim, onOpenDetail)
        }
        previousState == RecordingState.Archived.apiValue || previousState == RecordingState.Rebinding.apiValue ||
            previousState == RecordingState.RebindFailed.apiValue || previousState == RecordingState.Voided.apiValue -> {
            ArchivedRecordingCard(dto, onOpenDetail)
        }
        else -> {
            ArchivedRecordingCard(dto, onOpenDetail)
        }
    }
}
