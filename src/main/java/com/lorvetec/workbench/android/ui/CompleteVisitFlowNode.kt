package com.lorvetec.workbench.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lorvetec.workbench.android.api.HopuApiException
import com.lorvetec.workbench.android.api.HopuVisitFlowDTO
import com.lorvetec.workbench.android.session.AppSession

/**
 * On failure done gets the message plus an error code only for HopuApiException; on success both
 * arguments are null.
 */
internal suspend fun completeVisitFlowNode(
    session: AppSession,
    dto: HopuVisitFlowDTO,
    nodeId: String,
    decision: String?,
    nodeName: String,
    consultantUserId: String?,
    selected: MutableState<HopuVisitFlowDTO?>,
    refresh: MutableIntState,
    done: (String?, String?) -> Unit,
) = runCatching {
    session.api.completeVisitFlowNode(dto.id, nodeId, decision, consultantUserId)
    selected.value = session.api.visitFlow(dto.id)
    // Bumped last, so the counter changes only after the reloaded flow is stored.
    refresh.intValue++
}.onSuccess {
    done(null, null)
}.onFailure { error ->
    done(error.message ?: "${nodeName}完成失败", (error as? HopuApiException)?.code)
}
