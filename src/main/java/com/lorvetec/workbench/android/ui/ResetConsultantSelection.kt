/*
 * Prepares consultant assignment for a task by preselecting the id from
 * initialConsultantAssignmentId and storing the task as the pending assignment.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowConsultationTaskDTO

internal class ResetConsultantSelection(
    private val task: HopuVisitFlowConsultationTaskDTO,
    private val selectedConsultantId: MutableState<String>,
    private val pendingConsultantAssignment: MutableState<HopuVisitFlowConsultationTaskDTO?>,
) : () -> Unit {
    override fun invoke() {
        selectedConsultantId.value = initialConsultantAssignmentId(task)
        // ConsultantAssignmentCallback clears this task and the selection once an assignment
        // succeeds.
        pendingConsultantAssignment.value = task
    }
}
