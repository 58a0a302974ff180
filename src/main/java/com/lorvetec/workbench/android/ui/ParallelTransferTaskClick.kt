/*
 * A no-argument function object that, when invoked, passes its captured task and state holder to
 * setParallelTransferTask.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO

internal class ParallelTransferTaskClick(
    private val task: HopuTaskDTO,
    private val parallelTransferTaskState: MutableState<HopuTaskDTO?>
) : () -> Unit {
    override fun invoke() {
        setParallelTransferTask(parallelTransferTaskState, task)
    }
}
