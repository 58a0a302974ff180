/*
 * Holds a serializable rate value with its sample size; missing fields decode to null and zero.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupRateSampleDTO(
  val value: Double? = null,
  val sampleSize: Int = 0,
)
