/*
 * Serializable holder of eight integer counters for a follow-up board, where any counter missing
 * from the input decodes as zero.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupBoardCountsDTO(
    val all: Int = 0,
    val pending: Int = 0,
    val done: Int = 0,
    val rejected: Int = 0,
    val overdue: Int = 0,
    val wecom: Int = 0,
    val other: Int = 0,
    val batchSendable: Int = 0,
)
