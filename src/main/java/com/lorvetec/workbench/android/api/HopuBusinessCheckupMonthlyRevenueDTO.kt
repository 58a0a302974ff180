/*
 * Carries one month's revenue breakdown and visit counts as a serializable record.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Only month is required when decoding; any missing amount or count becomes zero.
 */
@Serializable
data class HopuBusinessCheckupMonthlyRevenueDTO(
    val month: String,
    val total: Double = 0.0,
    val treatment: Double = 0.0,
    val recharge: Double = 0.0,
    val tuan: Double = 0.0,
    val prepaid: Double = 0.0,
    val visits: Int = 0,
    val firstVisits: Int = 0,
    val revisits: Int = 0,
    val newPatients: Int = 0,
)
