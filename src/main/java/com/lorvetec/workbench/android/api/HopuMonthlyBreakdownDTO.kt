/*
 * Monthly breakdown response; a missing items field decodes as an empty list.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuMonthlyBreakdownDTO(
    val items: List<HopuMonthlyBreakdownItemDTO> = emptyList(),
)
