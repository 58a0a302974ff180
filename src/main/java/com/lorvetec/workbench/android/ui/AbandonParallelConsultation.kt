/*
 * Asks the session API to abandon one parallel consultation, sending the reason with surrounding
 * whitespace trimmed. On success the held task is cleared; on failure the exception message, or a
 * fixed fallback text, becomes the action error.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun abandonParallelConsultation(
    session: AppSession,
    visitFlowId: String,
    consultationId: String,
    reason: MutableState<String>,
    task: MutableState<HopuTaskDTO?>,
    actionError: MutableState<String?>,
    actionLoadingTaskId: MutableState<String?>,
    refresh: MutableIntState,
) {
    runCatching { session.api.abandonParallelConsultation(visitFlowId, consultationId, reason.value.trim()) }
        .onSuccess { task.value = null }
        .onFailure { actionError.value = it.message ?: "放弃失败，任务状态可能已变化" }
    // These two steps run after either outcome, so the loading marker is always released and the
    // refresh counter always changes, even when the call threw.
    actionLoadingTaskId.value = null
    refresh.intValue += 1
}
