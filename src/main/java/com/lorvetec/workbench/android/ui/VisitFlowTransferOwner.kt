/*
 * Transfers a growth task to a new owner, then reloads the flow into the selection and bumps
 * refresh before calling done(null). Cancellation is rethrown rather than reported, and other
 * failures pass a fixed message to done.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun transferVisitFlowOwner(
    session: AppSession,
    flow: HopuVisitFlowDTO,
    taskId: String,
    ownerUserId: String,
    selected: MutableState<HopuVisitFlowDTO?>,
    refresh: MutableIntState,
    done: (String?) -> Unit
) {
    runCatching {
        session.api.transferGrowthTask(taskId, ownerUserId)
    }.onSuccess {
        // Reload the flow; a failed reload clears the selection.
        selected.value = runCatching { session.api.visitFlow(flow.id) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        // Refresh is bumped even when the reload failed.
        refresh.intValue += 1
        done(null)
    }.onFailure {
        // Rethrowing keeps coroutine cancellation from being reported as a transfer failure.
        if (it is CancellationException) throw it
        done("负责人更新失败")
    }
}
