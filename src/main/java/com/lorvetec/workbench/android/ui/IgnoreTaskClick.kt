/*
 * A click handler that passes the task to setAiIgnoringTask or to setIgnoringTask, each paired
 * with its own state holder.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO

internal class IgnoreTaskClick(
    private val task: HopuTaskDTO,
    private val aiIgnoringTaskState: MutableState<HopuTaskDTO?>,
    private val ignoringTaskState: MutableState<HopuTaskDTO?>
) : () -> Unit {
    override fun invoke() {
        // When canShowIgnoreAction is false, invoke changes no state, so the click does nothing.
        if (canShowIgnoreAction(task)) {
            if (isAiTask(task)) {
                setAiIgnoringTask(aiIgnoringTaskState, task)
            } else {
                setIgnoringTask(ignoringTaskState, task)
            }
        }
    }
}
