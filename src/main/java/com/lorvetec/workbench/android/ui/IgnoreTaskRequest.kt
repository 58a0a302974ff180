/*
 * Ignores a task and removes it from the local rows. Success clears the ignoring task and bumps
 * the refresh counter, and a failure goes to the shared error state.
 */
package com.lorvetec.workbench.android.ui

import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun ignoreTaskRequest(
    dto: HopuTaskDTO,
    session: AppSession,
    rows: androidx.compose.runtime.MutableState<List<HopuTaskDTO>>,
    ignoringTask: androidx.compose.runtime.MutableState<HopuTaskDTO?>,
    refresh: androidx.compose.runtime.MutableIntState,
    visitTaskActionError: androidx.compose.runtime.MutableState<String?>,
) {
    runCatching {
        // Visit tasks, matched by category or by a visit flow id, take the growth-task skip call
        // instead of the plain ignore.
        if (dto.category == "visit_task" || dto.visitFlowId != null) {
            session.api.skipGrowthTask(dto.id)
        } else {
            session.api.ignoreTask(dto.id)
        }
        // Runs only if the API call did not throw.
        rows.value = rows.value.filterNot { it.id == dto.id }
    }.onSuccess {
        ignoringTask.value = null
        refresh.intValue += 1
    }.onFailure {
        visitTaskActionError.value = it.message?.takeIf { message -> message.isNotBlank() } ?: "任务忽略失败，请稍后重试"
    }
}
