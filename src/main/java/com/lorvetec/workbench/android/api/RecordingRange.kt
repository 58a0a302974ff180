/*
 * Pairs each time range with its API value and a display label.
 */
package com.lorvetec.workbench.android.api

enum class RecordingRange(val apiValue: String, val label: String) {
    Today("today", "今日"),
    Week("week", "本周"),
    Month("month", "本月"),
    All("all", "全部"),
}
