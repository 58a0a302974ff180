/*
 * Serializable record for one doctor; every field except doctor falls back to its default when
 * missing from the decoded input.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupDepartedDoctorDTO(
    val doctor: String,
    val lastSeenAt: String = "",
    val patients: Int = 0,
    val noFuture: Int = 0,
    val lifetimePaid: Double = 0.0,
)
