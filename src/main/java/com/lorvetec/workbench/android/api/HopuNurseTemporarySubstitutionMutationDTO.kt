/*
 * Holds the server's reply to a change of a nurse temporary substitution: the resulting item,
 * whether it was created, and counts of the flows, nodes and tasks the change touched.
 */
package com.lorvetec.workbench.android.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Each count is read from its snake_case key or from its camelCase alternative, and is written
 * back as snake_case. A missing affected or unchanged-completed count becomes 0, while a missing
 * restored or unchanged-manual-assignment count stays null, so its absence can be told apart from
 * zero; a missing created flag is also null.
 */
@Serializable
data class HopuNurseTemporarySubstitutionMutationDTO(
    val item: HopuNurseTemporarySubstitutionDTO,
    val created: Boolean? = null,
    @SerialName("affected_flow_count") @JsonNames("affectedFlowCount") val affectedFlowCount: Int = 0,
    @SerialName("affected_node_count") @JsonNames("affectedNodeCount") val affectedNodeCount: Int = 0,
    @SerialName("affected_task_count") @JsonNames("affectedTaskCount") val affectedTaskCount: Int = 0,
    @SerialName("unchanged_completed_task_count")
    @JsonNames("unchangedCompletedTaskCount")
    val unchangedCompletedTaskCount: Int = 0,
    @SerialName("restored_flow_count") @JsonNames("restoredFlowCount") val restoredFlowCount: Int? = null,
    @SerialName("restored_node_count") @JsonNames("restoredNodeCount") val restoredNodeCount: Int? = null,
    @SerialName("restored_task_count") @JsonNames("restoredTaskCount") val restoredTaskCount: Int? = null,
    @SerialName("unchanged_manual_assignment_count")
    @JsonNames("unchangedManualAssignmentCount")
    val unchangedManualAssignmentCount: Int? = null
)
