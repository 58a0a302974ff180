/*
 * Saves the tag list for one tooth of a full-mouth record through the session API and reports the
 * outcome through the error callback.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO
import com.lorvetec.workbench.android.session.AppSession

private suspend fun updateFullMouthToothTags(
    session: AppSession,
    record: HopuFullMouthRecordDTO,
    toothCode: String,
    tags: List<String>,
    onError: (String?) -> Unit,
    taskFullMouth: MutableState<HopuFullMouthRecordDTO?>,
) {
    runCatching {
        session.api.updateFullMouthToothTags(record, toothCode, tags)
    }.onSuccess {
        // Stores the record returned by the API, then clears any earlier error by passing null.
        taskFullMouth.value = it
        onError(null)
    }.onFailure {
        onError(it.message ?: "牙位问题保存失败")
    }
}
