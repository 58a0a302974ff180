/*
 * Used as a callback when a consultant sync finishes, taking an error and a message, of which the
 * message is not read. It always clears the completing-node marker and sets the shown error.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowNodeDTO

internal class ConsultantSyncCompletionHandler(
    private val completingNodeId: MutableState<String?>,
    private val detailError: MutableState<String?>,
    private val pendingConsultantNode: MutableState<HopuVisitFlowNodeDTO?>,
    private val consultantSelectionUsesParallelCheckin: MutableState<Boolean>,
    private val selectedConsultantId: MutableState<String>,
) : (String?, String?) -> Unit {
    override fun invoke(error: String?, message: String?) {
        completingNodeId.value = null
        detailError.value = error
        // Only a null error clears the pending node, the parallel-checkin mode and the selected
        // consultant, so a failure leaves the selection in place.
        if (error == null) {
            pendingConsultantNode.value = null
            consultantSelectionUsesParallelCheckin.value = false
            selectedConsultantId.value = ""
        }
    }
}
