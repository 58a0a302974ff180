/*
 * Defers a consultation task of a visit flow to a target position through the session API, storing
 * the returned flow as the selection and bumping refresh before done(null).
 */
package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession

internal suspend fun deferVisitFlowConsultation(
    session: AppSession,
    flow: HopuVisitFlowDTO,
    taskId: String,
    target: String,
    selected: MutableState<HopuVisitFlowDTO?>,
    refresh: MutableIntState,
    done: (String?) -> Unit
) {
    runCatching {
        // Target keys missing from the label map fall back to a generic label, so the reason text
        // is always built.
        val targetLabel = visitFlowConsultationPositionLabelsAndroid[target] ?: "后续节点"
        val updated = session.api.deferVisitFlowConsultation(
            flow.id,
            taskId,
            target,
            "暂缓至$targetLabel"
        )
        // This runs only after the API call returns, so a failed call changes no state.
        selected.value = updated
        refresh.intValue += 1
    }.onSuccess {
        done(null)
    }.onFailure {
        done("暂缓咨询失败")
    }
}
