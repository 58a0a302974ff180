package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when the response omits any field, yielding zero or empty lists.
 */
@Serializable
data class HopuFollowupBatchCandidatesDTO(
    val total: Int = 0,
    val items: List<HopuFollowupBatchCandidateDTO> = emptyList(),
    val skipped: List<HopuFollowupBatchSkipDTO> = emptyList()
)
