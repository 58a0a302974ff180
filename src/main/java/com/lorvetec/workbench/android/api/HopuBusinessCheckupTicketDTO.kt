/*
 * Serializable ticket statistics; absent avg, median or p90 decode as null, and an absent count as
 * 0.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupTicketDTO(
    val avg: Double? = null,
    val median: Double? = null,
    val p90: Double? = null,
    val count: Int = 0
)
