package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

/** Result of a batch WeCom send: how many group-send tasks were queued, and the rows that failed. */
@Serializable
data class HopuFollowupSendResultDTO(
    val queued: Int = 0,
    val failedCount: Int = 0,
    val details: List<HopuFollowupSendDetailDTO> = emptyList(),
)
