package com.lorvetec.workbench.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.lorvetec.workbench.android.audio.ParallelRecordingRowState
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private fun switchboardStateMessage(state: ParallelRecordingRowState): String? {
    // With no else branch, every state must be listed here. Idle yields null, meaning no message.
    return when (state) {
        is ParallelRecordingRowState.Idle -> null
        is ParallelRecordingRowState.Starting -> "正在启动录音..."
        is ParallelRecordingRowState.Recording -> "录音中，可随时暂停或切换到其他患者"
        is ParallelRecordingRowState.Paused -> "已暂停，点击继续接着录"
        is ParallelRecordingRowState.Interrupted -> "录音被系统中断，正在等待恢复"
        is ParallelRecordingRowState.Stopped -> "录音已关联，等待完成"
        is ParallelRecordingRowState.Completing -> "正在上传录音并完成咨询…"
    }
}

private fun switchboardClockText(iso: String?): String? {
    val raw = iso?.trim().orEmpty()
    if (raw.isEmpty()) return null
    // Tries Instant first, then OffsetDateTime; text that neither accepts yields null instead of
    // throwing.
    val instant = runCatching { Instant.parse(raw) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
        ?: return null
    // Always renders Shanghai time (UTC+8) whatever the device zone, so 08:30Z shows as 16:30.
    val formatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Asia/Shanghai"))
    return formatter.format(instant)
}

@Composable
private fun SwitchboardLevelBars(level: Float) {
    val baseHeights = listOf(5f, 11f, 7f, 12f, 4f)
    Row(
        modifier = Modifier.height(12.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Level 0 halves each base height and level 1 gives 1.5x: base 11 ranges from 5.5 to 16.5,
        // and base 4 at level 0 gives 2, raised to 3.
        baseHeights.forEach { h ->
            // Each bar grows with the clamped level, never shorter than 3dp.
            val scaled = (h * (0.5f + level.coerceIn(0f, 1f))).coerceAtLeast(3f)
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(scaled.dp)
                    .clip(RoundedCornerShape(1.5.dp))
                    .background(hopuPrimary),
            )
        }
    }
}
