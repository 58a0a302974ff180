/*
 * Submits the assessment dialog. When saving is allowed, it marks the dialog busy, clears any
 * earlier error, builds a write payload from the form state and passes it to onCreate with a
 * SaveResultHandler that later clears the busy flag.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuAssessmentCaptureDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuOralAssessmentWriteDTO

private class CreateDialogSubmit(private val canSave: Boolean, private val onCreate: (HopuOralAssessmentWriteDTO, (Boolean) -> Unit) -> Unit, private val report: HopuOralAssessmentDTO?, private val isSaving: MutableState<Boolean>, private val errorText: MutableState<String?>, private val name: MutableState<String>, private val gender: MutableState<String>, private val age: MutableState<String>, private val siteId: MutableState<String>, private val capture: MutableState<HopuAssessmentCaptureDTO>) : () -> Unit {
    override fun invoke() {
        // canSave is captured at construction, so this instance keeps the value it was built with.
        if (!canSave) {
            return
        }
        isSaving.value = true
        errorText.value = null
        val currentReport = report
        // Name and age are trimmed, phone comes from the existing report (null when creating), and
        // risk factors are always sent empty.
        val payload = HopuOralAssessmentWriteDTO(name = name.value.trim(), phone = currentReport?.phone, gender = gender.value, age = age.value.trim(), siteId = siteId.value, riskFactors = emptyList(), capture = capture.value)
        onCreate(
            payload,
            SaveResultHandler(report, isSaving, errorText)
        )
    }
}
