/*
 * Serializable holder for abandoned-consultation checkup figures; JSON keys that are absent decode
 * to the null or zero defaults.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupAbandonedConsultationDTO(
    val since: String? = null,
    val count: Int = 0,
    val eligible: Int = 0,
    val return30Rate: Double? = null,
)
