/*
 * A no-argument function object that, when invoked, passes its captured task and state holder to
 * setIntraoralCaptureTask.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO

internal class IntraoralCaptureTaskClick(
    private val task: HopuTaskDTO,
    private val intraoralCaptureTaskState: MutableState<HopuTaskDTO?>
) : () -> Unit {
    override fun invoke() {
        setIntraoralCaptureTask(intraoralCaptureTaskState, task)
    }
}
