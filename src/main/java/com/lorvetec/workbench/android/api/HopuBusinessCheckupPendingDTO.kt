/*
 * Serializable pending-status record in which every field has a default, so even an empty JSON
 * object decodes.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupPendingDTO(
    val status: String = "",
    val asOfDate: String = "",
    val errorMessage: String? = null,
    val updatedAt: String? = null,
)
