/*
 * Serializable feedback body: channel and code must be given, while note defaults to empty.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupFeedbackBodyDTO(
    val channel: String,
    val code: String,
    val note: String = "",
)
