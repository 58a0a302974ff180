/*
 * Revenue for one group; absent paid decodes as 0.0, absent share and discountRate as null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuBusinessCheckupGroupRevenueDTO(
    val group: String,
    val paid: Double = 0.0,
    val share: Double? = null,
    val discountRate: Double? = null,
)
