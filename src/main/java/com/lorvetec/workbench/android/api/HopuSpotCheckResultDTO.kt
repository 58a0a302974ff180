/*
 * Spot-check result for a task; every field defaults to an empty string, so JSON with missing keys
 * still decodes.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuSpotCheckResultDTO(
    val taskId: String = "",
    val verdict: String = "",
    val verdictLabel: String = "",
    val note: String = "",
)
