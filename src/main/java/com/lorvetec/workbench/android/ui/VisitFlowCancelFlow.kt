/*
 * Cancels a visit flow through the session API; on success it clears the selection, bumps refresh
 * and calls done(null), otherwise it passes an error message to done.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun cancelVisitFlow(
    session: AppSession,
    flow: HopuVisitFlowDTO,
    done: (String?) -> Unit,
    selected: MutableState<HopuVisitFlowDTO?>,
    refresh: MutableIntState
) {
    runCatching {
        session.api.cancelVisitFlow(flow.id, "管理员取消")
    }.onSuccess {
        selected.value = null
        refresh.intValue += 1
        done(null)
    }.onFailure {
        // Falls back to a fixed text when the exception carries no message.
        done((it.message ?: "取消流程失败，请稍后重试"))
    }
}
