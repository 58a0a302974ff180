/*
 * Serializable record of one patient, with a reason and its display label.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Each field defaults to empty, so decoding accepts input that omits it.
 */
@Serializable
data class HopuMonthlyMissingPatientDTO(
    val patientId: String = "",
    val patientName: String = "",
    val reason: String = "",
    val reasonLabel: String = ""
)
