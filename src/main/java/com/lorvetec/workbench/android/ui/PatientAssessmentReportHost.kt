package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.launch

/**
 * A patient's assessment report opened from the patient's detail (PatientsScreen, PatientDetailHostDialog): the built
 * AssessmentReportDialog over [detail], its generate/authorise/delete done by the host's actions; a delete's error goes
 * to [message], and a change of the report's patient state reloads the patient.
 */
@Composable
internal fun PatientAssessmentReportHost(
    session: AppSession,
    detail: MutableState<HopuOralAssessmentDTO?>,
    message: (String?) -> Unit,
    generate: suspend (HopuOralAssessmentDTO, (String?) -> Unit) -> Unit,
    authorize: suspend (HopuOralAssessmentDTO, String, Boolean, (String?) -> Unit) -> Unit,
    delete: suspend (HopuOralAssessmentDTO, (String?) -> Unit) -> Unit,
    reloadPatient: suspend () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val report = detail.value ?: return
    AssessmentReportDialog(
        session,
        report,
        false,
        { detail.value = null },
        { done -> scope.launch { generate(report, done) } },
        { phone, wechat, done -> scope.launch { authorize(report, phone, wechat, done) } },
        { scope.launch { delete(report, message) } },
        { updated ->
            val patientStateChanged = AssessmentListRules.patientStateChanged(detail.value ?: report, updated)
            detail.value = updated
            if (patientStateChanged) scope.launch { reloadPatient() }
        },
    )
}
