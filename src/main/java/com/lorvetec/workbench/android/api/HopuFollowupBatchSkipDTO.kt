/*
 * Serializable record of an item id, patient name and reason, where any field missing from the
 * input decodes as an empty string.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupBatchSkipDTO(
    val itemId: String = "",
    val patientName: String = "",
    val reason: String = "",
)
