/*
 * Holds one serializable checkup section, keyed "last180" by default, pairing string labels and
 * window bounds with nested target, rate, second-visit, per-first-outcome, gap and
 * abandoned-consultation metric objects.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode a payload that omits any
 * field: absent nested objects become default instances and a missing byFirstOutcome becomes an
 * empty list.
 */
@Serializable
data class HopuBusinessCheckupLast180DTO(
    val key: String = "last180",
    val label: String = "",
    val start: String = "",
    val end: String = "",
    val window: String = "",
    val return90Rate: HopuBusinessCheckupTargetDTO = HopuBusinessCheckupTargetDTO(),
    val cleanUpsellRate: HopuBusinessCheckupTargetDTO = HopuBusinessCheckupTargetDTO(),
    val thirdVisitRate: HopuBusinessCheckupSimpleRateDTO = HopuBusinessCheckupSimpleRateDTO(),
    val secondVisitPay: HopuBusinessCheckupSecondVisitDTO = HopuBusinessCheckupSecondVisitDTO(),
    val byFirstOutcome: List<HopuBusinessCheckupOutcomeDTO> = emptyList(),
    val gap: HopuBusinessCheckupGapDTO = HopuBusinessCheckupGapDTO(),
    val abandonedConsultation: HopuBusinessCheckupAbandonedConsultationDTO = HopuBusinessCheckupAbandonedConsultationDTO(),
)
