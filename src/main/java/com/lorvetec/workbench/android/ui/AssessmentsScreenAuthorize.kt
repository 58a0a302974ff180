/*
 * Asks the API to authorize one assessment report for a phone number and WeChat flag, then reports
 * back through finish: null after success, else the exception message or a fixed fallback text.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuOralAssessmentDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun assessmentsScreenAuthorize(
    session: AppSession,
    report: HopuOralAssessmentDTO,
    phone: String,
    wechat: Boolean,
    finish: (String?) -> Unit,
    selected: MutableState<HopuOralAssessmentDTO?>,
    assessmentActionMessage: MutableState<String?>,
    refresh: MutableIntState,
) {
    runCatching { session.api.authorizeOralAssessment(report.id, phone, wechat) }
        .onSuccess {
            selected.value = it
            assessmentActionMessage.value = null
            // The counter goes up by one, e.g. 4 to 5, so readers of refresh see a new value.
            refresh.intValue = refresh.intValue + 1
            finish(null)
        }
        .onFailure { finish(it.message ?: "手机号授权失败，请稍后重试") }
}
