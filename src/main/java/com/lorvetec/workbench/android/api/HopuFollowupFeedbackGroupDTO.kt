/*
 * Serializable feedback group keyed by outcome; missing hint, options and inline fields take
 * defaults.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupFeedbackGroupDTO(
    val outcome: String,
    val hint: String = "",
    val options: List<HopuFollowupFeedbackOptionDTO> = emptyList(),
    val inline: Boolean = false,
)
