package com.lorvetec.workbench.android.session

import com.lorvetec.workbench.android.api.HopuPanoramicSyncJobDTO
import java.time.Duration
import java.time.Instant

const val PANORAMIC_POLL_INTERVAL_SECONDS: Int = 15

const val PANORAMIC_POLL_MAX_MINUTES: Long = 120L

/**
 * Must equal PANORAMIC_POLL_INTERVAL_SECONDS × 1000 (15 × 1000).
 */
const val PANORAMIC_POLL_INTERVAL_MILLIS: Long = 15_000L

internal const val PANORAMIC_POLL_EXPIRED_LABEL = "AI 分析长时间未返回，已停止等待，可重新分析"

// A missing, blank or unparsable queuedAt never counts as expired.
fun HopuPanoramicSyncJobDTO.pollingExpired(now: Instant = Instant.now()): Boolean {
    val queuedAt = this.queuedAt?.takeIf(String::isNotBlank) ?: return false
    val queuedInstant = runCatching { Instant.parse(queuedAt) }.getOrNull() ?: return false
    // toMinutes truncates, so 119 min 59 s still counts as live. A queuedAt after now gives a
    // negative span and never expires.
    return Duration.between(queuedInstant, now).toMinutes() >= PANORAMIC_POLL_MAX_MINUTES
}

internal fun HopuPanoramicSyncJobDTO.shouldKeepPolling(now: Instant = Instant.now()): Boolean =
    !this.terminal && !this.pollingExpired(now)
