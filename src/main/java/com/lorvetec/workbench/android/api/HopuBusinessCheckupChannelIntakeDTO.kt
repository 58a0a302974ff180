/*
 * Holds one intake source's new-patient count and rates for kotlinx serialization; only source is
 * required, and the other fields fall back to empty, zero or null when missing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupChannelIntakeDTO(
    val source: String,
    val group: String = "",
    val newPatients: Int = 0,
    val paidRate: Double? = null,
    val avgFirstPaid: Double? = null,
    val treatRate: Double? = null,
    val cancelRate: Double? = null,
    val totalPaid: Double? = null
)
