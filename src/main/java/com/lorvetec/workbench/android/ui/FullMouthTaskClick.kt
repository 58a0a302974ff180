/*
 * Routes a click on one task to one of three setters. Tasks that pass isFullMouthConfirmTask go to
 * the report setter if isDoneTask also holds, and to the confirm setter if not. Every other task
 * goes to setSelected.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO

internal class FullMouthTaskClick(
    private val task: HopuTaskDTO,
    private val fullMouthReportTaskState: MutableState<HopuTaskDTO?>,
    private val fullMouthConfirmTaskState: MutableState<HopuTaskDTO?>,
    private val selectedState: MutableState<HopuTaskDTO?>
) : () -> Unit {
    override fun invoke() {
        if (isFullMouthConfirmTask(task)) {
            if (isDoneTask(task)) {
                setFullMouthReportTask(fullMouthReportTaskState, task)
            } else {
                setFullMouthConfirmTask(fullMouthConfirmTaskState, task)
            }
        } else {
            setSelected(selectedState, task)
        }
    }
}
