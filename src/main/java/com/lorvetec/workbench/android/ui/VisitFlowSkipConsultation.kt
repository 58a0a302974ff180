/*
 * Skips a consultation task of a visit flow with a fixed reason, replaces the selection with the
 * returned flow and bumps refresh; done gets null or a fixed failure message.
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun skipVisitFlowConsultation(
    session: AppSession,
    flow: HopuVisitFlowDTO,
    taskId: String,
    selected: MutableState<HopuVisitFlowDTO?>,
    refresh: MutableIntState,
    done: (String?) -> Unit
) {
    runCatching {
        val updated = session.api.skipVisitFlowConsultation(
            flow.id,
            taskId,
            "节点完成情况中选择放弃咨询"
        )
        // This runs only after the API call returns, so a failed call leaves both states
        // unchanged.
        selected.value = updated
        refresh.intValue += 1
    }.onSuccess {
        done(null)
    }.onFailure {
        done("放弃咨询失败")
    }
}
