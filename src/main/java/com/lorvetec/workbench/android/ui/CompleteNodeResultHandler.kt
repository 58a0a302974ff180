/*
 * Receives the result of a node completion request and always clears the completing node id first.
 * A CONSULTANT_SELECTION_REQUIRED code reopens consultant selection for the node instead of
 * showing an error. It uses parallel-checkin mode for frontdesk_checkin and normal mode when a
 * pending task exists. Any other result shows the given error, which may be null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowConsultationTaskDTO
import com.lorvetec.workbench.android.api.HopuVisitFlowNodeDTO

internal class CompleteNodeResultHandler(
    private val node: HopuVisitFlowNodeDTO,
    private val pendingTask: HopuVisitFlowConsultationTaskDTO?,
    private val completingNodeId: MutableState<String?>,
    private val consultantSelectionUsesParallelCheckin: MutableState<Boolean>,
    private val selectedConsultantId: MutableState<String>,
    private val pendingConsultantNode: MutableState<HopuVisitFlowNodeDTO?>,
    private val detailError: MutableState<String?>,
) : (String?, String?) -> Unit {
    override fun invoke(error: String?, code: String?) {
        completingNodeId.value = null
        // The frontdesk_checkin test comes first, so that node gets parallel mode even when it
        // also has a pending task.
        if (code == "CONSULTANT_SELECTION_REQUIRED" && node.nodeKey == "frontdesk_checkin") {
            consultantSelectionUsesParallelCheckin.value = true
            selectedConsultantId.value = ""
            pendingConsultantNode.value = node
            detailError.value = null
        } else if (code == "CONSULTANT_SELECTION_REQUIRED" && pendingTask != null) {
            consultantSelectionUsesParallelCheckin.value = false
            selectedConsultantId.value = ""
            pendingConsultantNode.value = node
            detailError.value = null
        } else {
            detailError.value = error
        }
    }
}
