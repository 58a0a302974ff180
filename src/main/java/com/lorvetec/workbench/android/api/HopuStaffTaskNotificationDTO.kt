/*
 * Holds one staff task notification as a kotlinx.serialization model, linking it to a task, flow,
 * node and consultation task, with a read flag and an unparsed creation time.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * No property has a default, so decoding fails if any key is missing. Encoding writes the
 * snake_case names, and decoding also accepts the camelCase names given in JsonNames.
 */
@Serializable
data class HopuStaffTaskNotificationDTO(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    @SerialName("lock_screen_body")
    @JsonNames("lockScreenBody")
    val lockScreenBody: String,
    @SerialName("task_id")
    @JsonNames("taskId")
    val taskId: String,
    @SerialName("flow_id")
    @JsonNames("flowId")
    val flowId: String,
    @SerialName("node_id")
    @JsonNames("nodeId")
    val nodeId: String,
    @SerialName("consultation_task_id")
    @JsonNames("consultationTaskId")
    val consultationTaskId: String,
    @SerialName("activation_reason")
    @JsonNames("activationReason")
    val activationReason: String,
    @SerialName("created_at")
    @JsonNames("createdAt")
    val createdAt: String,
    val read: Boolean,
)
