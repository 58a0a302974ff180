/*
 * Serializable checkup payload that bundles a label, start and end strings, monthly revenue,
 * channel cohorts, revenue totals, doctors and retention.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates omitted keys; only key defaults to a
 * non-empty value.
 */
@Serializable
data class HopuBusinessCheckupLast365DTO(
    val key: String = "last365",
    val label: String = "",
    val start: String = "",
    val end: String = "",
    val window: String = "",
    val revenueMonthly: List<HopuBusinessCheckupMonthlyRevenueDTO> = emptyList(),
    val channelCohort: List<HopuBusinessCheckupChannelCohortDTO> = emptyList(),
    val revenue: HopuBusinessCheckupRevenueDTO = HopuBusinessCheckupRevenueDTO(),
    val doctors: List<HopuBusinessCheckupDoctorDTO> = emptyList(),
    val retention: HopuBusinessCheckupRetentionDTO = HopuBusinessCheckupRetentionDTO(),
)
