/*
 * Holds one business checkup payload for kotlinx.serialization: an as-of date, patient count,
 * keyed target values with defaults and labels, nested month and 90/180/365-day blocks, and
 * departed doctors.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes; only dataThrough
 * may hold null.
 */
@Serializable
data class HopuBusinessCheckupMetricsDTO(
    val asOfDate: String = "",
    val dataThrough: String? = null,
    val patientCount: Int = 0,
    val targets: Map<String, Double> = emptyMap(),
    val targetDefaults: Map<String, Double> = emptyMap(),
    val targetLabels: Map<String, String> = emptyMap(),
    val month: HopuBusinessCheckupMonthDTO = HopuBusinessCheckupMonthDTO(),
    val last90: HopuBusinessCheckupLast90DTO = HopuBusinessCheckupLast90DTO(),
    val last180: HopuBusinessCheckupLast180DTO = HopuBusinessCheckupLast180DTO(),
    val last365: HopuBusinessCheckupLast365DTO = HopuBusinessCheckupLast365DTO(),
    val departedDoctors: List<HopuBusinessCheckupDepartedDoctorDTO> = emptyList(),
)
