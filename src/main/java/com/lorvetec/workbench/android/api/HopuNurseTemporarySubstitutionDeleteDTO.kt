/*
 * Holds the server's reply to deleting a temporary nurse substitution: a message plus counts of
 * restored flows, nodes and tasks, and of completed tasks and manual assignments left unchanged.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Opting in is needed for JsonNames, which lets each count decode from a snake_case or camelCase
 * key. A missing count decodes as 0, but message has no default, so a reply without it fails to
 * decode.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class HopuNurseTemporarySubstitutionDeleteDTO(
    val message: String,
    @SerialName("restored_flow_count") @JsonNames("restoredFlowCount") val restoredFlowCount: Int = 0,
    @SerialName("restored_node_count") @JsonNames("restoredNodeCount") val restoredNodeCount: Int = 0,
    @SerialName("restored_task_count") @JsonNames("restoredTaskCount") val restoredTaskCount: Int = 0,
    @SerialName("unchanged_completed_task_count") @JsonNames("unchangedCompletedTaskCount") val unchangedCompletedTaskCount: Int = 0,
    @SerialName("unchanged_manual_assignment_count") @JsonNames("unchangedManualAssignmentCount") val unchangedManualAssignmentCount: Int = 0,
)
