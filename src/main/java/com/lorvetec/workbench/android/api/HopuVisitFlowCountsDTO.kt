/*
 * Holds per-status visit flow counts decoded from JSON.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Missing keys decode as zero, or null for cancelled; in-progress accepts in_progress or
 * inProgress.
 */
@Serializable
data class HopuVisitFlowCountsDTO(
    val total: Int = 0,
    @SerialName("in_progress")
    @JsonNames("inProgress")
    val inProgress: Int = 0,
    val completed: Int = 0,
    val cancelled: Int? = null,
)
