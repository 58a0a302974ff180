package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.api.HopuRecordingOverviewDTO
import com.lorvetec.workbench.android.api.RecordingRange

// Recording overview header: title, range selector, metric row and error row.
@Composable
private fun RecordingOverviewHeader(
    overview: HopuRecordingOverviewDTO?,
    loading: Boolean,
    error: String?,
    selectedRange: RecordingRange,
    onRangeChange: (RecordingRange) -> Unit,
    onRetry: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // With a null scopeLabel the title stays bare; otherwise it reads title · label.
        Text(
            text = "录音概览" + (overview?.scopeLabel?.let { " · $it" }.orEmpty()),
            modifier = Modifier.testTag("recordingList.overview.title"),
            color = hopuInk,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        Row(
            modifier = Modifier.fillMaxWidth().height(36.dp).background(Color(0xFFF7F1EB), RoundedCornerShape(11.dp)).padding(2.dp),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One segment per RecordingRange entry, in declaration order, each weight(1f) so all
            // share the track width equally. The test tag uses apiValue, so those values must stay
            // unique across entries.
            RecordingRange.entries.forEach { range ->
                val selected = selectedRange == range
                // The 36dp track minus 2dp padding on each side leaves exactly 32dp, so the
                // segments fill it. The selected one is drawn white with a shadow; the others stay
                // transparent over the track colour.
                Surface(
                    onClick = { onRangeChange(range) },
                    modifier = Modifier.weight(1f).height(32.dp)
                        .then(if (selected) Modifier.shadow(4.dp, RoundedCornerShape(9.dp)) else Modifier)
                        .testTag("recordingList.range." + range.apiValue + ".button"),
                    shape = RoundedCornerShape(9.dp),
                    color = if (selected) Color.White else Color.Transparent,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            range.label,
                            color = if (selected) hopuPrimary else Color(0xFF6E5E54),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            shape = RoundedCornerShape(16.dp),
            border = BorderStroke(1.dp, Color(0xFFECDFD0)),
        ) {
            // 76dp height minus 14dp top and bottom leaves 48dp for the metric content.
            Row(
                modifier = Modifier.fillMaxWidth().height(76.dp).padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null overview shows an em dash instead of a number. Loading is passed
                // separately, so it does not replace this fallback.
                RecordingOverviewMetric("录音数量", overview?.let { "${it.count}条" } ?: "—", loading, "recordingList.overview.count.value", Modifier.weight(1f))
                Box(
                    modifier = Modifier.width(1.dp).height(36.dp).background(hopuInk.copy(alpha = 0.14f)),
                )
                RecordingOverviewMetric("平均时长", overview?.let { recordingOverviewDurationText(it.averageDurationSeconds) } ?: "—", loading, "recordingList.overview.average.value", Modifier.weight(1f))
                Box(
                    modifier = Modifier.width(1.dp).height(36.dp).background(hopuInk.copy(alpha = 0.14f)),
                )
                RecordingOverviewMetric("总时长", overview?.let { recordingOverviewDurationText(it.totalDurationSeconds) } ?: "—", loading, "recordingList.overview.total.value", Modifier.weight(1f))
            }
        }
        // The error row appears only when error is non-null and sits under the metrics, which
        // still render stale values or dashes.
        error?.let { message ->
            Row(
                modifier = Modifier.fillMaxWidth().background(hopuDanger.copy(alpha = 0.07f), RoundedCornerShape(10.dp)).padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(message, modifier = Modifier.weight(1f), color = hopuDanger, style = MaterialTheme.typography.labelMedium)
                TextButton(onClick = onRetry, modifier = Modifier.testTag("recordingList.overview.retry.button")) {
                    Text("重试")
                }
            }
        }
    }
}
