/*
 * Serializable page of tasks with its limit and offset; absent counts decode as all zeros, and
 * absent statusCounts as null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuTaskListResponse(
    val items: List<HopuTaskDTO>,
    val total: Int,
    val counts: HopuTaskListCounts = HopuTaskListCounts(),
    val statusCounts: HopuTaskStatusCountsDTO? = null,
    val limit: Int,
    val offset: Int,
)
