/*
 * Finishes a consultant assignment request by clearing the updating id and showing the result as
 * the detail error, where null means success.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowConsultationTaskDTO

internal class ConsultantAssignmentCallback(
    private val updatingConsultationId: MutableState<String?>,
    private val detailError: MutableState<String?>,
    private val pendingConsultantAssignment: MutableState<HopuVisitFlowConsultationTaskDTO?>,
    private val selectedConsultantId: MutableState<String>,
) : (String?) -> Unit {
    override fun invoke(result: String?) {
        updatingConsultationId.value = null
        detailError.value = result
        // On success the pending task and selection are cleared, with the id reset to an empty
        // string; on failure both are kept alongside the message.
        if (result == null) {
            pendingConsultantAssignment.value = null
            selectedConsultantId.value = ""
        }
    }
}
