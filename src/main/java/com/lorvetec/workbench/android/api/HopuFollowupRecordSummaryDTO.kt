/*
 * Serializable five-count summary; any count missing from decoded input defaults to zero.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuFollowupRecordSummaryDTO(
    val contacted: Int = 0,
    val waiting: Int = 0,
    val expired: Int = 0,
    val rejected: Int = 0,
    val skipped: Int = 0,
)
