/*
 * Starts a skip-intraoral confirmation for one task. Each invoke passes the task, the
 * SkipIntraoral action and an empty reason, in that order, to their setters.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO

internal class SkipIntraoralVisitClick(
    private val task: HopuTaskDTO,
    private val confirmingVisitTaskState: MutableState<HopuTaskDTO?>,
    private val confirmingVisitTaskActionState: MutableState<VisitTaskAction?>,
    private val visitTaskReasonState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setConfirmingVisitTask(confirmingVisitTaskState, task)
        setConfirmingVisitTaskAction(confirmingVisitTaskActionState, VisitTaskAction.SkipIntraoral)
        // An empty string goes in as the reason each time, rather than any text left over from an
        // earlier confirmation.
        setVisitTaskReason(visitTaskReasonState, "")
    }
}
