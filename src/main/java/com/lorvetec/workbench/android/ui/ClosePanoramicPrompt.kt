/*
 * Zero-argument click handler that fills the shared confirmation state with the task and the
 * ClosePanoramic action, then clears the selection.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuTaskDTO

internal class ClosePanoramicPrompt(
    private val task: HopuTaskDTO,
    private val confirmingVisitTask: MutableState<HopuTaskDTO?>,
    private val confirmingVisitTaskAction: MutableState<VisitTaskAction?>,
    private val visitTaskReason: MutableState<String>,
    private val selected: MutableState<HopuTaskDTO?>
) : () -> Unit {
    override fun invoke() {
        confirmingVisitTask.value = task
        confirmingVisitTaskAction.value = VisitTaskAction.ClosePanoramic
        // With an empty reason, the confirmation starts with no prefilled text.
        visitTaskReason.value = ""
        selected.value = null
    }
}
