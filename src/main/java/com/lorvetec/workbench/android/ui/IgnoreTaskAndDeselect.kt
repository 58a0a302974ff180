/*
 * Private zero-argument handler that stores the task in ignoringTask and then sets the selected
 * task to null.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO

private class IgnoreTaskAndDeselect(
    private val task: HopuTaskDTO,
    private val ignoringTask: MutableState<HopuTaskDTO?>,
    private val selected: MutableState<HopuTaskDTO?>
) : () -> Unit {
    override fun invoke() {
        ignoringTask.value = task
        selected.value = null
    }
}
