/*
 * Serializable record of payer counts with optional share values.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to zero counts and null shares.
 */
@Serializable
data class HopuBusinessCheckupConcentrationDTO(
    val payers: Int = 0,
    val ge10k: Int = 0,
    val ge10kShare: Double? = null,
    val ge3k: Int = 0,
    val top10pctShare: Double? = null,
)
