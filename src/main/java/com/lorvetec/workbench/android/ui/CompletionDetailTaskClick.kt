/*
 * A no-argument function object that, when invoked, passes its captured task and state holder to
 * setCompletionDetailTask.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO

internal class CompletionDetailTaskClick(
    private val task: HopuTaskDTO,
    private val completionDetailTaskState: MutableState<HopuTaskDTO?>
) : () -> Unit {
    override fun invoke() {
        setCompletionDetailTask(completionDetailTaskState, task)
    }
}
