/*
 * Serializable code-and-label option; decoding fails if either field is missing.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupFeedbackOptionDTO(
    val code: String,
    val label: String,
)
