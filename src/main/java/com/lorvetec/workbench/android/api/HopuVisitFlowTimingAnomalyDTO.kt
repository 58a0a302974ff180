/*
 * Holds one timing anomaly for a task node, with its elapsed time and overtime in seconds, read
 * from JSON in snake_case or camelCase.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding accepts either key spelling, but encoding always writes the snake_case name; no field
 * has a default, so input missing any key fails.
 */
@Serializable
data class HopuVisitFlowTimingAnomalyDTO(
    @SerialName("task_id") @JsonNames("taskId") val taskId: String,
    @SerialName("node_key") @JsonNames("nodeKey") val nodeKey: String,
    @SerialName("node_name") @JsonNames("nodeName") val nodeName: String,
    @SerialName("task_title") @JsonNames("taskTitle") val taskTitle: String,
    @SerialName("elapsed_seconds") @JsonNames("elapsedSeconds") val elapsedSeconds: Int,
    @SerialName("overtime_seconds") @JsonNames("overtimeSeconds") val overtimeSeconds: Int,
)
