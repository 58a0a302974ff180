/*
 * Packages a secondary-task start as a no-argument callback. The constructor captures the task and
 * seven Compose state holders, and invoking it hands all of them to beginSecondaryTaskAction in
 * one call.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO

internal class BeginSecondaryTaskAction(
    private val task: HopuTaskDTO,
    private val parallelAbandonTask: androidx.compose.runtime.MutableState<HopuTaskDTO?>,
    private val parallelAbandonReason: androidx.compose.runtime.MutableState<String?>,
    private val confirmingVisitTask: androidx.compose.runtime.MutableState<HopuTaskDTO?>,
    private val confirmingVisitTaskAction: androidx.compose.runtime.MutableState<VisitTaskAction?>,
    private val visitTaskReason: androidx.compose.runtime.MutableState<String?>,
    private val aiIgnoringTask: androidx.compose.runtime.MutableState<HopuTaskDTO?>,
    private val ignoringTask: androidx.compose.runtime.MutableState<HopuTaskDTO?>,
) : () -> Unit {
    /**
     * The holders themselves are passed, not their values, so beginSecondaryTaskAction reads and
     * writes the state as it is at click time rather than when this object was built.
     */
    override fun invoke() {
            beginSecondaryTaskAction(
                parallelAbandonTask = parallelAbandonTask,
                parallelAbandonReason = parallelAbandonReason,
                confirmingVisitTask = confirmingVisitTask,
                confirmingVisitTaskAction = confirmingVisitTaskAction,
                visitTaskReason = visitTaskReason,
                aiIgnoringTask = aiIgnoringTask,
                ignoringTask = ignoringTask,
                task = task,
            )
    }
}
