/*
 * Submits an ignore of an AI task with a reason code, an optional note, a defer-until value and
 * the row version. Success clears the ignoring task and bumps the refresh counter.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun ignoreAiTaskRequest(
    session: AppSession,
    dto: HopuTaskDTO,
    reason: AiTaskIgnoreReason,
    note: String?,
    deferUntil: String?,
    aiIgnoringTask: androidx.compose.runtime.MutableState<HopuTaskDTO?>,
    refresh: androidx.compose.runtime.MutableIntState,
    visitTaskActionError: androidx.compose.runtime.MutableState<String?>,
    aiActionSubmitting: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching {
        session.api.ignoreAiTask(dto.id, reason.code, note, deferUntil, dto.rowVersion)
    }.onSuccess {
        aiIgnoringTask.value = null
        refresh.intValue += 1
    }.onFailure {
        // A null or blank exception message falls back to a fixed message.
        visitTaskActionError.value = it.message?.takeIf { message -> message.isNotBlank() } ?: "任务忽略失败，请稍后重试"
    }
    // Reset on both paths.
    aiActionSubmitting.value = false
}
