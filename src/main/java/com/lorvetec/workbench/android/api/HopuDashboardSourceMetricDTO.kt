/*
 * Serializable dashboard figures for one source; only source is required, and absent fields decode
 * as null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuDashboardSourceMetricDTO(
    val id: String? = null,
    val source: String,
    val total: Int? = null,
    val converted: Int? = null,
    val count: Int? = null,
)
