/*
 * Holds one monthly dimension cell decoded with kotlinx.serialization, plus a derived flag
 * comparing its rate against a threshold.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks a key still decodes. isBelowLine has no backing
 * field and is not serialized. For example, rate 79.5 against the default threshold of 80.0 gives
 * true.
 */
@Serializable
data class HopuMonthlyDimensionCellDTO(
    val leaveNote: String = "",
    val key: String = "",
    val label: String = "",
    val role: String? = null,
    val done: Int = 0,
    val total: Int = 0,
    val threshold: Double = 80.0,
    val rate: Double? = null,
    val gap: Double? = null,
    val tone: String = "none",
    val chipText: String = "—",
    val hint: String = "",
    val dayRate: Double? = null,
    val dayTrend: String? = null,
    val breakdown: HopuMonthlyBreakdownDTO? = null,
    val contacted: Int? = null,
    val contactedRate: Double? = null,
) {
    // 达成率低于阈值才算「低于线」（rate 为 null → 不算低于线）
    val isBelowLine: Boolean get() = (rate ?: 101.0) < threshold
}
