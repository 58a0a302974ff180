/*
 * Fetches the current patient's full-mouth records and keeps the first one, posting a retry
 * message to assessmentMessage when none come back or the call throws.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO
import com.lorvetec.workbench.android.api.HopuPatientDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun loadFullMouthDetail(
    session: AppSession,
    currentPatient: MutableState<HopuPatientDTO>,
    assessmentMessage: MutableState<String>,
    fullMouthDetail: MutableState<HopuFullMouthRecordDTO?>
) {
    // When the result is empty or the call fails, fullMouthDetail keeps its previous value.
    runCatching { session.api.patientFullMouthRecords(currentPatient.value.id).firstOrNull() }
        .onSuccess { record ->
            if (record == null) assessmentMessage.value = "暂未获取到全口信息详情，请稍后重试"
            else fullMouthDetail.value = record
        }
        .onFailure { assessmentMessage.value = "全口信息加载失败，请稍后重试" }
}
