/*
 * Zero-argument click handler that fills the shared confirmation state with the task and the
 * RefusePanoramic action, then clears the selection.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO

internal class RefusePanoramicPrompt(
    private val task: HopuTaskDTO,
    private val confirmingVisitTask: MutableState<HopuTaskDTO?>,
    private val confirmingVisitTaskAction: MutableState<VisitTaskAction?>,
    private val visitTaskReason: MutableState<String>,
    private val selected: MutableState<HopuTaskDTO?>
) : () -> Unit {
    override fun invoke() {
        confirmingVisitTask.value = task
        confirmingVisitTaskAction.value = VisitTaskAction.RefusePanoramic
        // Unlike the check-in and close prompts, this one prefills the reason with fixed text
        // instead of clearing it.
        visitTaskReason.value = "患者放弃拍摄"
        selected.value = null
    }

}
