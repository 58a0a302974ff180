/*
 * Starts deferring a consultation to a given target by marking the task's id as updating and
 * clearing the old error, then passes the id and target to the defer handler with a
 * DeferConsultationCallback that settles both states.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuVisitFlowConsultationTaskDTO

internal class DeferConsultationAction(
    private val task: HopuVisitFlowConsultationTaskDTO,
    private val onDeferConsultation: (String, String, (String?) -> Unit) -> Unit,
    private val updatingConsultationId: MutableState<String?>,
    private val detailError: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(target: String) {
        updatingConsultationId.value = task.id
        detailError.value = null
        onDeferConsultation(task.id, target, DeferConsultationCallback(updatingConsultationId, detailError))
    }
}
