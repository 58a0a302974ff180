/*
 * Handles a panoramic candidate request result for one node and one consultant, both fixed at
 * construction. It always ends the syncing state and shows result.error, even when the result is
 * busy. When busy, it puts the consultant selection back on that node with the consultant
 * preselected.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowNodeDTO

internal class ConsultantSyncResultHandler(
    private val node: HopuVisitFlowNodeDTO,
    private val consultantId: String,
    private val syncingPanoramic: MutableState<Boolean>,
    private val detailError: MutableState<String?>,
    private val pendingConsultantNode: MutableState<HopuVisitFlowNodeDTO?>,
    private val consultantSelectionUsesPanoramicSync: MutableState<Boolean>,
    private val consultantSelectionUsesParallelCheckin: MutableState<Boolean>,
    private val selectedConsultantId: MutableState<String>,
) : (PanoramicCandidateRequestResult) -> Unit {
    override fun invoke(result: PanoramicCandidateRequestResult) {
        syncingPanoramic.value = false
        detailError.value = result.error
        if (result.busy) {
            pendingConsultantNode.value = node
            consultantSelectionUsesPanoramicSync.value = true
            // The busy path turns on panoramic-sync mode and turns off parallel-checkin mode, so
            // this path never leaves both on.
            consultantSelectionUsesParallelCheckin.value = false
            selectedConsultantId.value = consultantId
        }
    }
}
