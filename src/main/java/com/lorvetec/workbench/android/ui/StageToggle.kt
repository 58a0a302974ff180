package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState

/**
 * Stage click handler; null in selectedStage means no stage is chosen.
 */
private class StageToggle(private val selectedStage: MutableState<String?>) : (String) -> Unit {
    override fun invoke(stage: String) {
        // Choosing the already selected stage clears the selection.
        selectedStage.value = if (selectedStage.value == stage) null else stage
    }

}
