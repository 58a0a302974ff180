/*
 * Serializable reject result; every field decodes as an empty string when its key is absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupRejectResultDTO(
    val itemId: String = "",
    val rejectCode: String = "",
    val rejectLabel: String = "",
)
