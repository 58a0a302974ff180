/*
 * Serializable record pairing a date string with a counts object, a list of rows and an integer
 * total.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any key is missing.
 */
@Serializable
data class HopuMonthlyFollowupDayDTO(
    val date: String = "",
    val counts: HopuMonthlyFollowupCountsDTO = HopuMonthlyFollowupCountsDTO(),
    val items: List<HopuMonthlyFollowupRowDTO> = emptyList(),
    val total: Int = 0
)
