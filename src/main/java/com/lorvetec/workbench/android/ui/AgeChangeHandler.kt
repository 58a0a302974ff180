/*
 * Stores each age edit as typed and, unless the user has already picked a stage by hand, derives a
 * stage from the age and applies it.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuAssessmentCaptureDTO

private class AgeChangeHandler(private val age: MutableState<String>, private val manuallySelectedStage: MutableState<Boolean>, private val capture: MutableState<HopuAssessmentCaptureDTO>, private val errorText: MutableState<String?>) : (String) -> Unit {
    override fun invoke(value: String) {
        age.value = value
        // While manuallySelectedStage is true, age edits leave the stage alone.
        if (!manuallySelectedStage.value) {
            changeStage(capture, errorText, manuallySelectedStage, AssessmentCaptureRules.stage(value), false)
        }
    }
}
