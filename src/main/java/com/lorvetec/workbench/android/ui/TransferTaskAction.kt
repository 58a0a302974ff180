/*
 * Reassigns a growth task to another staff member through the session API. It clears the held
 * transfer task on success, or stores the exception message or a fallback text as the action
 * error.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuTaskDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun transferTaskAction(
    session: AppSession,
    task: HopuTaskDTO,
    targetOwnerStaffId: String,
    transferTask: MutableState<HopuTaskDTO?>,
    actionError: MutableState<String?>,
    actionLoadingTaskId: MutableState<String?>,
    refresh: MutableIntState,
) {
    runCatching { session.api.transferGrowthTask(task.id, targetOwnerStaffId) }
        .onSuccess { transferTask.value = null }
        .onFailure { actionError.value = it.message ?: "改派失败，任务状态可能已变化" }
    // Runs after success and failure alike, always releasing the loading marker and changing the
    // refresh counter.
    actionLoadingTaskId.value = null
    refresh.intValue += 1
}
