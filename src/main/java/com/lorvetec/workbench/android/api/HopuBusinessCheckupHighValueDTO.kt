/*
 * Patient count and paid total; both decode as zero when absent from input.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupHighValueDTO(
    val patients: Int = 0,
    val paid: Double = 0.0,
)
