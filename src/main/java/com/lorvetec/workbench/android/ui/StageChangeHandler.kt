/*
 * Applies a stage chosen by the user through changeStage with the last argument true, whereas
 * AgeChangeHandler passes false for stages derived from age.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuAssessmentCaptureDTO

private class StageChangeHandler(private val capture: MutableState<HopuAssessmentCaptureDTO>, private val errorText: MutableState<String?>, private val manuallySelectedStage: MutableState<Boolean>) : (String) -> Unit {
    override fun invoke(value: String) {
        changeStage(capture, errorText, manuallySelectedStage, value, true)
    }
}
