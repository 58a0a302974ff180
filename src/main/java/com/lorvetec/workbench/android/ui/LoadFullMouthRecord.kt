/*
 * Loads a patient's full-mouth records and puts the first one into Compose state. If the request
 * returns nothing or fails, it reports a message through the callback instead.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadFullMouthRecord(
    session: AppSession,
    patient: HopuPatientDTO,
    patientFullMouthDetail: MutableState<HopuFullMouthRecordDTO?>,
    patientAssessmentMessage: (String) -> Unit,
) {
    // runCatching turns any thrown exception into a failure, including a coroutine
    // CancellationException, so a cancelled load also shows the failure message.
    val result = runCatching {
        session.api.patientFullMouthRecords(patient.id).firstOrNull()
    }
    if (result.isSuccess) {
        val detail = result.getOrThrow()
        // An empty record list lands here, with a different message from a failed request.
        if (detail == null) {
            patientAssessmentMessage("暂未获取到全口信息详情，请稍后重试")
        } else {
            setFullMouthDetail(patientFullMouthDetail, detail)
        }
    }
    if (result.isFailure) {
        patientAssessmentMessage("全口信息加载失败，请稍后重试")
    }
}
