/*
 * Holds per-status task counts for serialization, each defaulting to zero when absent from input.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.Serializable

@Serializable
data class HopuTaskStatusCountsDTO(
    val all: Int = 0,
    val inProgress: Int = 0,
    val waiting: Int = 0,
    val completed: Int = 0,
)
