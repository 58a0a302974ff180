/*
 * Carries one consultant's checkup figures as a serializable record.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Decoding requires only consultant; missing consulted and revenue become zero, and the other
 * fields become null.
 */
@Serializable
data class HopuBusinessCheckupConsultantDTO(
    val consultant: String,
    val consulted: Int = 0,
    val dealRate: Double? = null,
    val revenue: Double = 0.0,
    val revenuePerConsult: Double? = null,
    val medianMinutes: Double? = null,
)
