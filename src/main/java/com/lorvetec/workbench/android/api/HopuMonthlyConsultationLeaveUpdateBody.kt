/*
 * Serializable update request with a month's leave dates and revision; manualDates and
 * workingDates default to null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
internal data class HopuMonthlyConsultationLeaveUpdateBody(
    val month: String,
    val staffId: String,
    val dates: List<String>,
    val revision: Int,
    val manualDates: List<String>? = null,
    val workingDates: List<String>? = null,
)
