/*
 * Serializable count for one stage; stage and count are required, and id defaults to null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuDashboardStageCountDTO(
    val id: String? = null,
    val stage: String,
    val count: Int,
)
