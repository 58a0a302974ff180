/*
 * Holds one doctor's checkup figures, covering visit counts, revenue and rates, as a kotlinx
 * serializable data class.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Decoding needs only doctor; absent keys take their defaults, so missing rates stay null rather
 * than zero.
 */
@Serializable
data class HopuBusinessCheckupDoctorDTO(
  val doctor: String,
  val active: Boolean = false,
  val departed: Boolean = false,
  val visits: Int = 0,
  val firstVisits: Int = 0,
  val firstTreatRate: Double? = null,
  val revenue: Double = 0.0,
  val revenuePerVisit: Double? = null,
  val return90: Double? = null,
  val discountRate: Double? = null,
  val diagnosisRate: Double? = null,
  val noFuture: Int = 0
)
