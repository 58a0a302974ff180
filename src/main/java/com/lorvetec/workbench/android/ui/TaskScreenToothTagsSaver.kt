/*
 * Saves a tooth's tag list on a full-mouth record in a background coroutine and reports the
 * outcome through a callback. On success the returned record replaces the shared one and the
 * callback gets null. On failure the callback gets the error message, or a fixed text when that
 * message is null or blank.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuFullMouthRecordDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TaskScreenToothTagsSaver(
    private val scope: CoroutineScope,
    private val session: AppSession,
    private val taskFullMouth: MutableState<HopuFullMouthRecordDTO?>,
) : (HopuFullMouthRecordDTO, String, List<String>, (String?) -> Unit) -> Unit {
    override fun invoke(
        record: HopuFullMouthRecordDTO,
        toothCode: String,
        tags: List<String>,
        done: (String?) -> Unit,
    ) {
        scope.launch {
            runCatching {
                session.api.updateFullMouthToothTags(
                    record,
                    toothCode,
                    tags,
                )
            }.onSuccess { updatedRecord ->
                taskFullMouth.value = updatedRecord
                done(null)
            }.onFailure { error ->
                done(error.message.orEmpty().ifBlank { "牙位问题保存失败，请稍后重试" })
            }
        }
    }
}
