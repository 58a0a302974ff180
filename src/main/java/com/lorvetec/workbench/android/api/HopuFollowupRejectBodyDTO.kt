/*
 * Serializable payload: code must be present when decoding, while note may be omitted.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupRejectBodyDTO(
    val code: String,
    val note: String = "",
)
