/*
 * Loads the detail of the patient's first oral assessment, then reports to done with null on
 * success or a retry message otherwise. It looks in the cached patient's assessments first and
 * refreshes the patient from the API only when none are cached.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadOralAssessmentDetail(
    session: AppSession,
    currentPatient: MutableState<HopuPatientDTO>,
    assessmentDetail: MutableState<HopuOralAssessmentDTO?>,
    done: (String?) -> Unit
) {
    val report = currentPatient.value.oralAssessments?.firstOrNull() ?: run {
        val refreshed = runCatching { session.api.patient(currentPatient.value.id) }.getOrElse {
            done("评估报告加载失败，请稍后重试")
            // This return leaves the whole function, so each path calls done exactly once.
            return
        }
        currentPatient.value = refreshed
        refreshed.oralAssessments?.firstOrNull() ?: run {
            done("暂未获取到评估报告详情，请稍后重试")
            return
        }
    }
    runCatching { session.api.oralAssessment(report.id) }
        .onSuccess { assessmentDetail.value = it; done(null) }
        .onFailure { assessmentDetail.value = report; done("评估报告加载失败，请稍后重试") }
}
