/*
 * Serializable sentence: text plus a list of integers, both defaulting to empty when absent.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupDraftSentenceDTO(
    val text: String = "",
    val evidence: List<Int> = emptyList(),
)
