/*
 * Serializable discount data: two nullable values default to null, and the byDoctor list defaults
 * to empty when absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupDiscountDTO(
    val tuan: Double? = null,
    val nonTuan: Double? = null,
    val byDoctor: List<HopuBusinessCheckupDoctorDiscountDTO> = emptyList(),
)
