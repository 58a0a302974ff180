/*
 * Private click handler that marks the task as the one being ignored and then clears the
 * selection.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO

private class IgnoreTaskAndClose(
    private val task: HopuTaskDTO,
    private val ignoringTask: MutableState<HopuTaskDTO?>,
    private val selected: MutableState<HopuTaskDTO?>
) : () -> Unit {
    override fun invoke() {
        ignoringTask.value = task
        selected.value = null
    }
}
