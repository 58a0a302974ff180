package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/**
 * No default, so decoding fails unless itemIds is present; empty lists still serialize.
 */
@Serializable
data class HopuFollowupBatchSendBodyDTO(
    val itemIds: List<String>
)
