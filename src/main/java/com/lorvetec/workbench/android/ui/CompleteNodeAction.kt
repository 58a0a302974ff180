/*
 * Handles an action on one visit-flow node by looking up the node's pending consultation task in
 * the flow, then either opening consultant selection or asking onCompleteNode to complete the
 * node. Before completion it marks the node id as completing and clears the detail error.
 * CompleteNodeResultHandler receives the callback's error and code, clears that mark and can
 * reopen consultant selection.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowConsultationTaskDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowNodeDTO

internal class CompleteNodeAction(
    private val node: HopuVisitFlowNodeDTO,
    private val onCompleteNode: (String, String, String?, String?, (String?, String?) -> Unit) -> Unit,
    private val flow: HopuVisitFlowDTO,
    private val consultantSelectionUsesParallelCheckin: MutableState<Boolean>,
    private val selectedConsultantId: MutableState<String>,
    private val pendingConsultantNode: MutableState<HopuVisitFlowNodeDTO?>,
    private val completingNodeId: MutableState<String?>,
    private val detailError: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(action: String?) {
        // This is null when the node has no pending task id or when no task in
        // flow.consultationTasks has that id, and null skips the selection branch below.
        val pendingTask = node.pendingConsultationTaskId?.let { pendingTaskId ->
            flow.consultationTasks.firstOrNull { task -> task.id == pendingTaskId }
        }
        // A consultant counts as assigned when the status is "assigned", or when no status is set
        // but consultantUserId is non-blank. For example, status null with id "u1" counts, but
        // status "pending" with an id does not.
        val hasAssignedConsultant = pendingTask?.consultantAssignmentStatus == "assigned" ||
            (pendingTask?.consultantAssignmentStatus == null && !pendingTask?.consultantUserId.isNullOrBlank())
        // Entering a node whose task still needs a consultant opens the picker instead of completing.
        if (action == "enter" && pendingTask != null && !hasAssignedConsultant && pendingTask.consultantSelectionRequired) {
            // This resets selection to the non-parallel mode with an empty choice and records this
            // node as the one awaiting a consultant. Nothing is sent to onCompleteNode.
            consultantSelectionUsesParallelCheckin.value = false
            selectedConsultantId.value = ""
            pendingConsultantNode.value = node
            return
        }
        completingNodeId.value = node.id
        detailError.value = null
        // The display name falls back from nodeName to name to a fixed placeholder, and the fourth
        // argument is always null here.
        onCompleteNode(
            node.id,
            node.nodeName ?: node.name ?: "节点",
            action,
            null,
            CompleteNodeResultHandler(
                node = node,
                pendingTask = pendingTask,
                completingNodeId = completingNodeId,
                consultantSelectionUsesParallelCheckin = consultantSelectionUsesParallelCheckin,
                selectedConsultantId = selectedConsultantId,
                pendingConsultantNode = pendingConsultantNode,
                detailError = detailError,
            ),
        )
    }
}
