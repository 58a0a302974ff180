/*
 * Serializable reason: code is required, and a missing label decodes as an empty string.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupRejectReasonDTO(
    val code: String,
    val label: String = "",
)
