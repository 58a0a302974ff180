/*
 * Serializable draft segment; each field defaults, so decoding tolerates absent keys.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupDraftSegmentDTO(
    val text: String = "",
    val filled: Boolean = false,
    val evidence: List<Int> = emptyList(),
)
