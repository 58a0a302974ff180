/*
 * Submits an AI task's completion, sending its result text, channel code, recording ids and row
 * version. It then updates Compose state: success clears the completing task and bumps the refresh
 * counter, and failure stores an error message.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun completeAiTaskRequest(
    session: AppSession,
    dto: HopuTaskDTO,
    resultText: String?,
    channel: AiTaskCompletionChannel,
    aiCompletingTask: androidx.compose.runtime.MutableState<HopuTaskDTO?>,
    refresh: androidx.compose.runtime.MutableIntState,
    visitTaskActionError: androidx.compose.runtime.MutableState<String?>,
    aiActionSubmitting: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching {
        session.api.completeTask(dto.id, resultText, channel.code, dto.recordingIds, dto.rowVersion)
    }.onSuccess {
        aiCompletingTask.value = null
        refresh.intValue += 1
    }.onFailure {
        visitTaskActionError.value = it.message?.takeIf { message -> message.isNotBlank() } ?: "任务完成提交失败，请稍后重试"
    }
    // Runs after either outcome, so the submitting flag is always reset.
    aiActionSubmitting.value = false
}
