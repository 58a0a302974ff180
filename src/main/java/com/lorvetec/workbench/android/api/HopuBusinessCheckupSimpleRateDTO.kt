/*
 * Serializable rate and sample size; absent fields default to null and zero.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupSimpleRateDTO(
    val value: Double? = null,
    val sampleSize: Int = 0,
)
