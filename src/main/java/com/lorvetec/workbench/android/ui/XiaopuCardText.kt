/*
 * Shared helpers that turn raw role codes, dates and numbers into Chinese display strings, using
 * Locale.CHINA for number formatting.
 */
package com.lorvetec.workbench.android.ui

import java.util.Locale

/** 卡片共用的业务文案与格式化。 */
object XiaopuCardText {
    fun roleLabel(raw: String): String = when (raw) {
        "doctor" -> "医生"
        "nurse" -> "护助"
        "consult" -> "咨询"
        else -> ""
    }

    fun taskSentence(taskTitle: String, suffix: String): String {
        val label = if (taskTitle.isEmpty()) "任务" else "「$taskTitle」"
        return "$label$suffix"
    }

    fun recordNoLine(raw: String): String = if (raw.isEmpty()) "" else "病历号 $raw"

    fun percent(value: Double): String = String.format(Locale.CHINA, "%.1f%%", value)

    /**
     * Whole values print without decimals, so 1234.0 gives "1,234". Others keep two decimals, so
     * 1234.5 gives "1,234.50".
     */
    fun amount(value: Double): String = if (value == Math.round(value).toDouble()) {
        String.format(Locale.CHINA, "%,d", value.toLong())
    } else {
        String.format(Locale.CHINA, "%,.2f", value)
    }

    fun chineseDate(raw: String): String {
        // Expects a hyphen-separated year-month-day, and input with any other number of parts is
        // returned unchanged.
        val parts = raw.split("-")
        if (parts.size != 3) return raw
        return "${parts[0]}年${parts[1]}月${parts[2]}日"
    }

    /**
     * An empty date or unknown role becomes an empty piece and is dropped, so only the remaining
     * pieces are joined with " · ".
     */
    fun dailyLine(businessDate: String, role: String): String =
        listOf(if (businessDate.isEmpty()) "" else chineseDate(businessDate), roleLabel(role)).filter { it.isNotEmpty() }.joinToString(" · ")

    const val READ_ONLY_FOOTNOTE = "仅提醒，不可点击"
}
