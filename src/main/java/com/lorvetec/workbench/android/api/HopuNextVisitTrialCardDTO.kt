/*
 * Serializable card record; when decoding, every field except projectName must be present, and
 * projectName becomes null if omitted.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuNextVisitTrialCardDTO(
    val id: String,
    val patientName: String,
    val projectName: String? = null,
    val visitDay: String,
    val createdDay: String,
)
