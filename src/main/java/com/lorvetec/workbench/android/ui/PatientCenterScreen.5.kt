package com.lorvetec.workbench.android.ui

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

// Patient list times are shown in Beijing time.
private val patientListBeijingZone = ZoneId.of("Asia/Shanghai")

/**
 * Text that no format accepts, including ISO times without an offset, is returned unchanged.
 */
internal fun patientListUpdatedText(
    value: String?,
    now: ZonedDateTime = ZonedDateTime.now(patientListBeijingZone),
): String {
    val raw = value.orEmpty().trim()
    if (raw.isEmpty()) return ""
    // ISO timestamps with an offset are converted to Beijing time; plain local formats are taken as they are.
    val parsed = runCatching {
        OffsetDateTime.parse(raw).atZoneSameInstant(patientListBeijingZone).toLocalDateTime()
    }.getOrNull()
        ?: listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm").firstNotNullOfOrNull { pattern ->
            runCatching { LocalDateTime.parse(raw, DateTimeFormatter.ofPattern(pattern)) }.getOrNull()
        }
        ?: return raw
    // Converting now to Beijing time keeps both dates in one zone, so "today" cannot be off by a
    // day near midnight.
    val current = now.withZoneSameInstant(patientListBeijingZone).toLocalDate()
    val target = parsed.toLocalDate()
    val time = parsed.format(DateTimeFormatter.ofPattern("HH:mm"))
    return when {
        target == current -> "今天 $time"
        target == current.minusDays(1) -> "昨天 $time"
        // Older dates drop the time, e.g. 2024-03-05 shows as "3月5日".
        target.year == current.year -> "${target.monthValue}月${target.dayOfMonth}日"
        else -> "${target.year}年${target.monthValue}月${target.dayOfMonth}日"
    }
}

private fun patientAgeText(age: String?): String? {
    val value = age.orEmpty().trim()
    if (value.isEmpty()) return null
    // Only all-digit ages get the 岁 suffix.
    return if (value.all { it.isDigit() }) "${value}岁" else value
}
