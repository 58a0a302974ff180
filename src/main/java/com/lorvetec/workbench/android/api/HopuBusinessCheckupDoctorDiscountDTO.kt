/*
 * Serializable record of a doctor with a receivable that defaults to 0.0 and a nullable rate.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupDoctorDiscountDTO(
    val doctor: String,
    val receivable: Double = 0.0,
    val rate: Double? = null,
)
