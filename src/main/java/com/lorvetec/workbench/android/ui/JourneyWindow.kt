/*
 * Defines due-date windows (next week, next month, custom days) and tests them in two ways:
 * matches() checks one task's due date locally, while serverDueRange() turns the same window into
 * a half-open instant range for the server.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO
import java.time.LocalDate
import java.time.ZoneId

enum class JourneyWindow(val title: String) {
    Week("未来一周"),
    Month("未来一月"),
    Custom("自定义时间")
    ;

    fun matches(
        task: HopuTaskDTO,
        customStart: LocalDate,
        customEnd: LocalDate,
    ): Boolean {
        // A task with no due date matches no window.
        val date = task.dueDateOrNull() ?: return false
        val today = LocalDate.now()
        return when (this) {
            // Both preset windows start tomorrow, so tasks due today are left out; if today is day
            // D, Week covers D+1 through D+7.
            Week -> !date.isBefore(today.plusDays(1)) && date.isBefore(today.plusDays(8))
            Month -> !date.isBefore(today.plusDays(1)) && date.isBefore(today.plusMonths(1))
            Custom -> !date.isBefore(customStart) && !date.isAfter(customEnd)
        }
    }

    /**
     * 返回 [start, end) 的时刻区间（按 [zoneId] 的日历日 00:00 转 UTC ISO 字符串）。
     */
    fun serverDueRange(
        customStart: LocalDate,
        customEnd: LocalDate,
        today: LocalDate = LocalDate.now(),
        zoneId: ZoneId = ZoneId.of("Asia/Shanghai"),
    ): Pair<String, String> {
        val start = when (this) {
            Week, Month -> today.plusDays(1)
            Custom -> customStart
        }
        val end = when (this) {
            Week -> today.plusDays(8)
            Month -> today.plusMonths(1)
            // One day is added so the custom end date is included, matching the inclusive check in
            // matches().
            Custom -> customEnd.plusDays(1)
        }
        val from = start.atStartOfDay(zoneId).toInstant().toString()
        val to = end.atStartOfDay(zoneId).toInstant().toString()
        return from to to
    }
}
