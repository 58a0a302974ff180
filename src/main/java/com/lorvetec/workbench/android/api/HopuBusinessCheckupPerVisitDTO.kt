/*
 * Holds a serializable per-visit value with its visit count and two comparison values; missing
 * fields decode to null, and visits to zero.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupPerVisitDTO(
  val value: Double? = null,
  val visits: Int = 0,
  val previousFullMonth: Double? = null,
  val average12m: Double? = null,
)
