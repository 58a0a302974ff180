/*
 * Resolves an assessment summary for a patient, fetching the patient again if needed, then loads
 * the full oral assessment into Compose state. Status messages go through the callback, and null
 * clears them.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadPatientAssessment(
    session: AppSession,
    patient: HopuPatientDTO,
    selected: MutableState<HopuPatientDTO?>,
    assessmentDetail: MutableState<HopuOralAssessmentDTO?>,
    patientAssessmentMessage: (String?) -> Unit,
) {
    // Refresh the patient only when the current selection carries no assessment summary.
    var summary = selectedPatient(selected)?.oralAssessments?.firstOrNull()
        ?: run {
            // On success the fetched patient replaces the current selection, so later calls can
            // find the summary without another request.
            val refreshed = runCatching { session.api.patient(patient.id) }
            if (refreshed.isSuccess) {
                setSelectedPatient(selected, refreshed.getOrNull())
            }
            if (refreshed.isFailure) {
                patientAssessmentMessage("评估报告加载失败，请稍后重试")
                // Leaves the whole function early, so no detail request is made and
                // assessmentDetail keeps its previous value.
                return
            }
            refreshed.getOrNull()?.oralAssessments?.firstOrNull()
        }
        ?: run {
            // Reached when neither the selection nor the refreshed patient has any assessment, for
            // example an empty oralAssessments list.
            patientAssessmentMessage("暂未获取到评估报告详情，请稍后重试")
            return
        }

    val detail = runCatching { session.api.oralAssessment(summary.id) }
    if (detail.isSuccess) {
        setAssessmentDetail(assessmentDetail, detail.getOrThrow())
        patientAssessmentMessage(null)
    }
    if (detail.isFailure) {
        // Falls back to showing the summary itself, so the screen still has partial data while the
        // failure message is shown.
        setAssessmentDetail(assessmentDetail, summary)
        patientAssessmentMessage("评估报告加载失败，请稍后重试")
    }
}

// The state accessors loadPatientAssessment reads and writes through.
internal fun selectedPatient(state: MutableState<HopuPatientDTO?>): HopuPatientDTO? = state.value
internal fun setSelectedPatient(state: MutableState<HopuPatientDTO?>, value: HopuPatientDTO?) { state.value = value }
/**
 * The value is non-null, so this setter can replace the detail but never clear it.
 */
internal fun setAssessmentDetail(state: MutableState<HopuOralAssessmentDTO?>, value: HopuOralAssessmentDTO) {
    state.value = value
}
