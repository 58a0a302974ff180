/*
 * Holds one day of a monthly report as data decoded by kotlinx.serialization, where absent keys
 * take the declared defaults instead of failing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so a missing rate, threshold result, timing map or patient list
 * stays apart from zero, false or empty.
 */
@Serializable
data class HopuMonthlyDayDTO(
    val onConsultationLeave: Boolean = false,
    val date: String = "",
    val label: String = "",
    val done: Int = 0,
    val total: Int = 0,
    val rate: Double? = null,
    val reportMissing: Boolean = false,
    val meetsThreshold: Boolean? = null,
    val timing: Map<String, Int>? = null,
    val missing: List<HopuMonthlyMissingPatientDTO>? = null,
    val excluded: List<HopuMonthlyMissingPatientDTO>? = null,
    val contacted: Int? = null,
)
