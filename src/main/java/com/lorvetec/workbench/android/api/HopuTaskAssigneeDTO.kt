/*
 * Serializable assignee record that reads snake_case keys or, through JsonNames, their camelCase
 * forms, and writes snake_case; the two timestamps are optional strings that default to null.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class HopuTaskAssigneeDTO(
    @SerialName("user_id") @JsonNames("userId") val userId: String,
    val name: String,
    val role: String,
    @SerialName("acknowledged_at") @JsonNames("acknowledgedAt") val acknowledgedAt: String? = null,
    @SerialName("completed_at") @JsonNames("completedAt") val completedAt: String? = null,
)
