/*
 * Holds one node of a visit flow, with the tasks nested under it, as decoded by
 * kotlinx.serialization. Each annotated property is written under its snake_case key and also read
 * from its camelCase key, so payloads in either style decode to the same object. Only id is
 * required; any other absent key falls back to null, or to an empty list for tasks. name and
 * status have no annotations, so they are read only under those exact keys.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The opt-in is needed because JsonNames is experimental; its camelCase keys only count when the
 * Json instance keeps useAlternativeNames on, as it does by default.
 */
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
@Serializable
data class HopuVisitFlowNodeDTO(
    val id: String,
    @SerialName("node_key") @JsonNames("nodeKey") val nodeKey: String? = null,
    @SerialName("node_name") @JsonNames("nodeName") val nodeName: String? = null,
    @SerialName("owner_role") @JsonNames("ownerRole") val ownerRole: String? = null,
    @SerialName("owner_user_id") @JsonNames("ownerUserId") val ownerUserId: String? = null,
    @SerialName("owner_name") @JsonNames("ownerName") val ownerName: String? = null,
    @SerialName("completed_by_user_id") @JsonNames("completedByUserId") val completedByUserId: String? = null,
    @SerialName("completed_by_name") @JsonNames("completedByName") val completedByName: String? = null,
    @SerialName("completed_trigger") @JsonNames("completedTrigger") val completedTrigger: String? = null,
    @SerialName("node_status") @JsonNames("nodeStatus") val nodeStatus: String? = null,
    @SerialName("stage_before") @JsonNames("stageBefore") val stageBefore: String? = null,
    @SerialName("stage_after") @JsonNames("stageAfter") val stageAfter: String? = null,
    @SerialName("next_node_decision") @JsonNames("nextNodeDecision") val nextNodeDecision: String? = null,
    @SerialName("pending_consultation_task_id") @JsonNames("pendingConsultationTaskId") val pendingConsultationTaskId: String? = null,
    @SerialName("requires_consultation_decision") @JsonNames("requiresConsultationDecision") val requiresConsultationDecision: Boolean? = null,
    @SerialName("started_at") @JsonNames("startedAt") val startedAt: String? = null,
    @SerialName("completed_at") @JsonNames("completedAt") val completedAt: String? = null,
    @SerialName("skipped_at") @JsonNames("skippedAt") val skippedAt: String? = null,
    val name: String? = null,
    val status: String? = null,
    val tasks: List<HopuVisitFlowTaskDTO> = emptyList(),
)
