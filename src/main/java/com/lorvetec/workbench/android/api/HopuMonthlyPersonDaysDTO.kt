/*
 * Serializable record pairing a month and a staff member with a dimension cell, a list of day
 * entries, and optional feedback and rejected values.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing keys; absent feedbackCounts or
 * rejected stay null rather than empty or zero.
 */
@Serializable
data class HopuMonthlyPersonDaysDTO(
    val month: String = "",
    val staffId: String = "",
    val name: String = "",
    val departed: Boolean = false,
    val dimension: HopuMonthlyDimensionCellDTO = HopuMonthlyDimensionCellDTO(),
    val days: List<HopuMonthlyDayDTO> = emptyList(),
    val feedbackCounts: List<HopuMonthlyFeedbackCountDTO>? = null,
    val rejected: Int? = null,
)
