/*
 * Serializable second-visit result; missing fields decode to null values and zero sampleSize.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupSecondVisitDTO(
    val value: Double? = null,
    val avgPayers: Double? = null,
    val sampleSize: Int = 0,
)
