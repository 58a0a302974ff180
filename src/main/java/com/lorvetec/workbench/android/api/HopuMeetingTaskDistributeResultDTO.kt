package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every field has a default, so absent keys decode as null, empty or zero; tasks accept
 * "created_tasks" or "createdTasks".
 */
@Serializable
data class HopuMeetingTaskDistributeResultDTO(
    val id: String? = null,
    val status: String? = null,
    @SerialName("created_tasks")
    @JsonNames("createdTasks")
    val createdTasks: List<HopuVisitFlowTaskDTO> = emptyList(),
    val errors: List<HopuMeetingTaskErrorDTO> = emptyList(),
    val created: Int = 0,
    val updated: Int = 0,
    val skipped: Int = 0
)
