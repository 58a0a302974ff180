/*
 * Holds one keyed, labeled count with an optional rate; absent fields decode to defaults.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuMonthlyBreakdownItemDTO(
    val key: String = "",
    val label: String = "",
    val count: Int = 0,
    val rate: Double? = null,
)
