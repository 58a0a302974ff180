/*
 * A click handler for the secondary action on a task. It captures the task plus the state holders
 * for parallel abandon, visit confirmation and both ignore flows, then hands them all to
 * beginSecondaryTaskAction on each invoke.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO

internal class SecondaryTaskActionClick(
    private val task: HopuTaskDTO,
    private val parallelAbandonTaskState: MutableState<HopuTaskDTO?>,
    private val parallelAbandonReasonState: MutableState<String>,
    private val confirmingVisitTaskState: MutableState<HopuTaskDTO?>,
    private val confirmingVisitTaskActionState: MutableState<VisitTaskAction?>,
    private val visitTaskReasonState: MutableState<String>,
    private val aiIgnoringTaskState: MutableState<HopuTaskDTO?>,
    private val ignoringTaskState: MutableState<HopuTaskDTO?>
) : () -> Unit {
    override fun invoke() {
        // The arguments are positional, so their order must match beginSecondaryTaskAction. Four
        // holders share `MutableState<HopuTaskDTO?>`, which means a swap among them would still
        // compile.
        beginSecondaryTaskAction(
            parallelAbandonTaskState,
            parallelAbandonReasonState,
            confirmingVisitTaskState,
            confirmingVisitTaskActionState,
            visitTaskReasonState,
            aiIgnoringTaskState,
            ignoringTaskState,
            task
        )
    }
}
