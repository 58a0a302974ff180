/*
 * Carries one month's checkup figures for kotlinx.serialization; every field has a default, so a
 * property missing from the input takes that default instead of failing, with elapsedShare alone
 * left null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupMonthDTO(
    val key: String = "month",
    val label: String = "",
    val start: String = "",
    val end: String = "",
    val elapsedShare: Double? = null,
    val previousLabel: String = "",
    val treatmentRevenue: HopuBusinessCheckupMoneyProgressDTO = HopuBusinessCheckupMoneyProgressDTO(),
    val visits: HopuBusinessCheckupVisitCountsDTO = HopuBusinessCheckupVisitCountsDTO(),
    val firstVisitRevenue: HopuBusinessCheckupPerVisitDTO = HopuBusinessCheckupPerVisitDTO(),
    val revisitRevenue: HopuBusinessCheckupPerVisitDTO = HopuBusinessCheckupPerVisitDTO()
)
