/*
 * Holds a serializable consultation checkup summary: flow and consulted counts, three rate
 * samples, and lists grouped by duration and by consultant.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that leaves out any key,
 * with nested rate samples falling back to their no-argument instances.
 */
@Serializable
data class HopuBusinessCheckupConsultationDTO(
    val since: String? = null,
    val flows: Int = 0,
    val consulted: Int = 0,
    val coverageRate: HopuBusinessCheckupRateSampleDTO = HopuBusinessCheckupRateSampleDTO(),
    val sameDayDealRate: HopuBusinessCheckupRateSampleDTO = HopuBusinessCheckupRateSampleDTO(),
    val weekDealRate: HopuBusinessCheckupRateSampleDTO = HopuBusinessCheckupRateSampleDTO(),
    val byDuration: List<HopuBusinessCheckupDurationBucketDTO> = emptyList(),
    val consultants: List<HopuBusinessCheckupConsultantDTO> = emptyList(),
)
