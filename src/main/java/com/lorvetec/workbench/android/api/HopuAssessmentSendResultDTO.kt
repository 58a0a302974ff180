/*
 * Serializable result with required id and status; errorMessage may be absent, defaulting to null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuAssessmentSendResultDTO(
    val id: String,
    val status: String,
    val errorMessage: String? = null,
)
