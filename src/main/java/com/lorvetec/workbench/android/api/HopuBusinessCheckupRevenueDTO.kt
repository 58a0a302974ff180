/*
 * Holds a revenue breakdown decoded with kotlinx.serialization; every property has a default, so
 * absent keys become zero, empty lists or default-built nested objects.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Only the two share fields are nullable with null defaults, so for them an absent value stays
 * distinguishable from zero.
 */
@Serializable
data class HopuBusinessCheckupRevenueDTO(
    val total: Double = 0.0,
    val treatment: Double = 0.0,
    val recharge: Double = 0.0,
    val tuanPaid: Double = 0.0,
    val tuanPaidShare: Double? = null,
    val tuanOrderShare: Double? = null,
    val prepaidConsumed: Double = 0.0,
    val byGroup: List<HopuBusinessCheckupGroupRevenueDTO> = emptyList(),
    val ticket: HopuBusinessCheckupTicketDTO = HopuBusinessCheckupTicketDTO(),
    val concentration: HopuBusinessCheckupConcentrationDTO = HopuBusinessCheckupConcentrationDTO(),
    val discount: HopuBusinessCheckupDiscountDTO = HopuBusinessCheckupDiscountDTO(),
    val excluded: HopuBusinessCheckupExcludedDTO = HopuBusinessCheckupExcludedDTO(),
    val byOrdinal: List<HopuBusinessCheckupOrdinalDTO> = emptyList(),
)
