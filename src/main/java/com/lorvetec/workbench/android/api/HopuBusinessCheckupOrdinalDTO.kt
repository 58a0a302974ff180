/*
 * Serializable per-ordinal figures; ordinal must be present to decode, absent visits become zero,
 * absent rate and averages null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupOrdinalDTO(
    val ordinal: Int,
    val visits: Int = 0,
    val payRate: Double? = null,
    /** 单次均价 */
    val avgAll: Double? = null,
    /** 客单=该 ordinal 付费人均额 */
    val avgPayers: Double? = null,
)
